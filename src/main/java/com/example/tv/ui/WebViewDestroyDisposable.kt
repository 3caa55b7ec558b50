/*
 * Releases a player WebView held in Compose state when its DisposableEffect is disposed.
 */
package com.example.tv.ui

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class WebViewDestroyDisposable(
    private val webViewRef: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        // Clear the stored reference before tearing down the WebView.
        val webView = webViewRef.value
        // Readers of the state then see null instead of a WebView that is being torn down.
        webViewRef.value = null
        safelyDestroyPlayerWebView(webView)
    }
}
