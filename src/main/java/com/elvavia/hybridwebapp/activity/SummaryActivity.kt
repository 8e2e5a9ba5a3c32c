/*
 * Loads a table-of-contents page into the inherited web view, building its URL from the app id and
 * two integer extras, and closes when either extra is missing.
 */
package com.elvavia.hybridwebapp.activity

import com.elvavia.hybridwebapp.AppSetting

class SummaryActivity : OtherWebActivity() {

    override fun loadWebView() {
        if (intent.extras != null && intent.hasExtra(KEY_PUC) && intent.hasExtra(KEY_DOC_ID)) {
            // The placeholders fill in order: app 5, PUC 12, doc 34 gives
            // ".../fidji/5/anonymous/webview/toc-basic/12/34".
            val summaryUrl = String.format(
                    TEMPLATE_TOC,
                    AppSetting.appId,
                    intent.getIntExtra(KEY_PUC, -1),
                    intent.getIntExtra(KEY_DOC_ID, -1))
            webView.loadUrl(summaryUrl)
        } else {
            finish()
        }
    }

    companion object {
        const val TEMPLATE_TOC = "https://content.example/services/fidji/%d/anonymous/webview/toc-basic/%d/%d"
        const val KEY_PUC = "PUC"
        const val KEY_DOC_ID = "DOC_ID"
    }
}
