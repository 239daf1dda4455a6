/*
 * Exposes JavaScript-callable methods that pass a token, its expiry or an error on to callbacks
 * given at construction.
 */
package id.aldetec.app

import android.webkit.JavascriptInterface
import android.webkit.WebView

internal class TurnstileJavascriptBridge(
    private val webView: WebView,
    private val onTokenReceived: (String) -> Unit,
    private val onTokenExpired: () -> Unit,
    private val onCaptchaError: () -> Unit
) {
    @JavascriptInterface
    fun onToken(token: String) {
        // Bridge calls arrive off the UI thread, so post runs each callback on the WebView's
        // thread.
        webView.post { onTokenReceived(token) }
    }

    @JavascriptInterface
    fun onExpired() {
        webView.post { onTokenExpired() }
    }

    @JavascriptInterface
    fun onError() {
        webView.post { onCaptchaError() }
    }
}
