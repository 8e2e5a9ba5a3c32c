/*
 * Screen with a JavaScript-enabled WebView and a back button that finishes the activity. onCreate
 * binds the views and only then calls loadWebView. loadWebView loads the intent's URL_TO_LOAD
 * extra, or nothing when it is absent, and is open so subclasses can load something else.
 */
package com.elvavia.hybridwebapp.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.elvavia.hybridwebapp.R

/** Shows the page named by the intent's URL_TO_LOAD; the back button closes it. */
open class OtherWebActivity : AppCompatActivity() {

    protected lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_web)
        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        findViewById<View>(R.id.backButton).setOnClickListener { finish() }
        loadWebView()
    }

    open fun loadWebView() {
        intent.getStringExtra("URL_TO_LOAD")?.let { webView.loadUrl(it) }
    }
}
