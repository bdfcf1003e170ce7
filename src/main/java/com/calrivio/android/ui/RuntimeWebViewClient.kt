/*
 * Persists cookies and reports each finished page's URL to an optional listener.
 */
package com.calrivio.android.ui

import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient

internal class RuntimeWebViewClient(
    private val onPageFinished: ((String) -> Unit)?
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        // Cookies are flushed before the listener runs.
        CookieManager.getInstance().flush()
        onPageFinished?.invoke(url)
    }
}
