/*
 * WebView client for the hybrid page. When a page finishes, it records the site version found in
 * the URL and hides the launch screen. On navigation, it keeps site and file: URLs in the WebView
 * and hands mailto, tel and every other link to the native interface.
 */
package com.elvavia.hybridwebapp.webkit

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.elvavia.hybridwebapp.AppSetting

/** Keeps the site's own pages in the WebView and sends every other link to the matching app. */
class HybridWebViewClient(private val nativeInterface: HybridNativeInterface) : WebViewClient() {

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        AppSetting.extractWebsiteVersionFromUrl(url)
        nativeInterface.hideLaunchScreen()
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        when {
            url.startsWith("mailto:") -> nativeInterface.openExternalMailer(url)
            url.startsWith("tel:") -> nativeInterface.openExternalDial(url)
            // Returning false lets the WebView load these URLs itself; the other branches fall
            // through to return true after handing the link out.
            url.startsWith(AppSetting.angularUrl) || url.startsWith("file:") -> return false
            else -> nativeInterface.openExternalBrowser(url)
        }
        return true
    }
}
