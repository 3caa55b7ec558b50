/*
 * Handles the embedded player page: it reveals the player once loading reaches 35 percent, and it
 * refuses popups, permission requests and script dialogs.
 */
package com.example.tv.ui

import android.os.Message
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableState

class TvSingleWebViewChromeClient(
    private val onLoadingChange: (Boolean) -> Unit,
    private val hasRevealedPlayerState: MutableState<Boolean>
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // The shared flag makes this reveal happen once; TvSingleWebViewClient sets the same flag,
        // so whichever reveals first wins.
        if (newProgress >= 35 && !hasRevealedPlayerState.value) {
            hasRevealedPlayerState.value = true
            onLoadingChange(false)
        }
    }
    /**
     * Returning false refuses to open any new window.
     */
    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean = false
    override fun onPermissionRequest(request: PermissionRequest?) { request?.deny() }
    /**
     * Returning true after cancel marks the dialog handled, so none is shown and the script sees
     * it dismissed.
     */
    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean { result?.cancel(); return true }
    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean { result?.cancel(); return true }
}
