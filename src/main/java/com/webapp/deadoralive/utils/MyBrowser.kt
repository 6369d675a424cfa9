/*
 * Loads each requested URL into the same view and returns true, which tells the WebView the
 * navigation is already handled.
 */
package com.webapp.deadoralive.utils

import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Keeps every link the page opens inside the same WebView.
 */
open class MyBrowser : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        view.loadUrl(url)
        return true
    }
}
