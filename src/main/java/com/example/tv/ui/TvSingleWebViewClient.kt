/*
 * Drives the loading indicator for an embedded player page, filters its requests and navigation,
 * and reports failures. Each request goes through shouldInterceptRequest, which gives blocked
 * hosts an empty body and reveals the player when a media-looking URL appears. When
 * captureDirectStream is set, it also posts matching URLs with their Referer and User-Agent to
 * onStreamCaptured. hasRevealedPlayerState is shared with the chrome client, so loading is shown
 * only before the first reveal.
 */
package com.example.tv.ui

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import java.io.ByteArrayInputStream
import java.util.Locale

class TvSingleWebViewClient(
    private val onLoadingChange: (Boolean) -> Unit,
    private val hasRevealedPlayerState: MutableState<Boolean>,
    private val captureDirectStream: Boolean,
    private val embedUrl: String,
    private val onStreamCaptured: (ResolvedDirectStream) -> Unit,
    private val allowedHost: String,
    private val onErrorChange: (String) -> Unit,
    private val webViewRefState: MutableState<WebView?>
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if (!hasRevealedPlayerState.value) onLoadingChange(true)
    }
    override fun onPageCommitVisible(view: WebView?, url: String?) {
        hasRevealedPlayerState.value = true
        onLoadingChange(false)
    }
    override fun onPageFinished(view: WebView?, url: String?) {
        hasRevealedPlayerState.value = true
        onLoadingChange(false)
    }
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val url = request?.url?.toString().orEmpty()
        val host = request?.url?.host?.lowercase(Locale.ROOT).orEmpty()
        // Any host ending in .local is blocked along with hosts matched by isKnownTvAdHost.
        val isBlockedHost = host.endsWith(".local") || isKnownTvAdHost(host)
        // Blocked hosts get an empty 204 response instead of being loaded
        if (isBlockedHost) return WebResourceResponse("text/plain", "UTF-8", 204, "No Content", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        val lowerUrl = url.lowercase(Locale.US)
        // A loose match: .m3u8, .mpd or .mp4 anywhere in the lowercased URL, or .ts at the end or
        // before a query string.
        if (lowerUrl.contains(".m3u8") || lowerUrl.contains(".mpd") || lowerUrl.contains(".mp4") || lowerUrl.endsWith(".ts") || lowerUrl.contains(".ts?")) {
            // This method runs off the main thread, so the state change and the callback are
            // posted to the view's thread.
            view?.post { hasRevealedPlayerState.value = true; onLoadingChange(false) }
        }
        if (captureDirectStream && isDirectStreamUrl(url)) {
            // Missing headers fall back to the embed URL as Referer and a fixed browser User-Agent
            // string.
            val referer = request?.requestHeaders?.get("Referer") ?: embedUrl
            val userAgent = request?.requestHeaders?.get("User-Agent") ?: TV_DESKTOP_USER_AGENT
            // A post is made for every matching request, so onStreamCaptured may receive the same
            // URL or several URLs.
            view?.post { onStreamCaptured(ResolvedDirectStream(url, referer, userAgent)) }
        }
        return super.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
        // Returning true cancels the navigation, so any non-http(s) scheme is dropped.
        if (scheme != "http" && scheme != "https") return true
        val targetHost = uri.host?.lowercase(Locale.ROOT).orEmpty()
        if (targetHost.isEmpty()) return true
        val allowedHostClean = allowedHost.removePrefix("www.")
        if (isKnownTvAdHost(targetHost)) return true
        // Navigations that are not main-frame or lack a user gesture skip this host check; only ad
        // hosts are refused for them.
        if (request.isForMainFrame && request.hasGesture()) {
            val targetAllowed = targetHost.contains(allowedHostClean) || TV_TRUSTED_HOSTS.any { targetHost == it || targetHost.endsWith(".$it") }
            if (!targetAllowed) return true
        }
        return false
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Subframe failures and unsupported-scheme errors raise no error.
        if (request?.isForMainFrame == true && error?.errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
            onLoadingChange(false)
            onErrorChange(error?.description?.toString() ?: "Server error")
        }
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        // A missing response counts as 200 and is never reported; on the main frame only 404 and
        // 5xx are reported, e.g. 403 is ignored.
        val statusCode = errorResponse?.statusCode ?: 200
        if (request?.isForMainFrame == true && (statusCode == 404 || statusCode >= 500)) {
            onLoadingChange(false); onErrorChange("HTTP $statusCode")
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // The shared reference is cleared only if it still points at the crashed view, so a newer
        // WebView is kept; returning true tells the system the crash was handled.
        if (webViewRefState.value === view) webViewRefState.value = null
        safelyDestroyPlayerWebView(view); onLoadingChange(false); onErrorChange("Player renderer restarted"); return true
    }
}
