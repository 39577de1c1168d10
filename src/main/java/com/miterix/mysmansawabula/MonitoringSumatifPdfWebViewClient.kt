/*
 * Hides the given progress bar once the WebView reports that a page has finished loading, whatever
 * its URL.
 */
package com.miterix.mysmansawabula

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

class MonitoringSumatifPdfWebViewClient(
    private val progressBar: ProgressBar
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        progressBar.visibility = View.GONE
    }
}
