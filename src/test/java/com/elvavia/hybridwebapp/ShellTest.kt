/*
 * Covers the shell around the site. It checks how the main activity chooses between the live site,
 * a versioned cached copy and the bundled offline page on launch and resume. It also covers how
 * the WebView client routes links, the other web, summary and settings screens, the native action
 * bridge, animations, the notification permission, the self test, toasts and URL building in
 * AppSetting. Intents the app starts are popped from the application shadow and rebuilt into
 * activities where their content matters.
 */
package com.elvavia.hybridwebapp

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.elvavia.hybridwebapp.activity.CrashTest
import com.elvavia.hybridwebapp.activity.HybridActivity
import com.elvavia.hybridwebapp.activity.OtherWebActivity
import com.elvavia.hybridwebapp.activity.SettingsActivity
import com.elvavia.hybridwebapp.activity.SummaryActivity
import com.elvavia.hybridwebapp.tools.HybridAppGeneriqueTest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class ShellTest : AppTest() {
    private val webView get() = activity.findViewById<WebView>(R.id.webView)
    private val launchScreen get() = activity.findViewById<View>(R.id.launchScreen)
    /**
     * Pops the most recently started intent.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    /**
     * A minimal request; the client under test reads only its URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun onlineLoadsTheSiteWithoutCacheAndKeepsItOnTheNextResume() {
        online()
        launch()
        assertEquals(url("/site/"), web.lastLoadedUrl)
        // When online, the site is loaded with the cache off.
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.settings.cacheMode)
        assertEquals(View.VISIBLE, launchScreen.visibility)
        webView.loadUrl("about:blank")
        // A resume checks access again; while still online it hides the launch screen and keeps
        // the current page.
        controller.pause().resume()
        until { launchScreen.visibility == View.GONE }
        assertEquals("about:blank", web.lastLoadedUrl)

        serve("/site/", status = 503)
        // A 503 from the site counts as offline, and the bundled page is loaded.
        controller.pause().resume()
        until { web.lastLoadedUrl == "file:///android_asset/offline_without_cache/index.html" }
        online()
        controller.pause().resume()
        until { web.lastLoadedUrl == url("/site/") }
    }

    @Test
    fun offlineLoadsTheBundledPageThenTheCachedVersion() {
        launch()
        // With no route and nothing cached, the bundled offline page is shown.
        assertEquals("file:///android_asset/offline_without_cache/index.html", web.lastLoadedUrl)
        activity.appInCache = true
        // Records 1.2.3 as the site version, the way a finished page load would.
        AppSetting.extractWebsiteVersionFromUrl(url("/site/1.2.3/main.js"))
        controller.pause().resume()
        // With the app cached, being offline loads the versioned site URL with the default cache
        // mode.
        until { web.lastLoadedUrl == url("/site/1.2.3/") }
        assertEquals(WebSettings.LOAD_DEFAULT, webView.settings.cacheMode)
    }

    @Test
    fun webViewClientRecordsTheVersionAndRoutesLinks() {
        launch()
        val client = web.webViewClient
        client.onPageFinished(webView, url("/site/2.0.1/index.html"))
        assertEquals("2.0.1", AppSetting.currentVersion)
        assertEquals(View.GONE, launchScreen.visibility)

        // Site pages and file: URLs stay in the WebView (false); mail, phone and other links are
        // handed out (true).
        assertFalse(client.shouldOverrideUrlLoading(webView, request(url("/site/library"))))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("file:///android_asset/page.html")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:desk@zineway.example")))
        val mail = started()
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("message/rfc822", mail.type)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:0102030405")))
        assertEquals("tel:0102030405", started().dataString)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://news.example/a")))
        assertEquals("https://news.example/a", started().dataString)
    }

    @Test
    fun otherWebScreenLoadsTheUrlAndBackCloses() {
        launch()
        // A url field in the data opens OtherWebActivity with that URL.
        bridge.goToNativeView("{\"url\": \"https://video.example/v\"}")
        val screen = Robolectric.buildActivity(OtherWebActivity::class.java, started()).setup().get()
        assertEquals("https://video.example/v", shadowOf(screen.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        screen.findViewById<View>(R.id.backButton).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun summaryScreenLoadsTheTableOfContentsOrCloses() {
        launch()
        bridge.documentSummaryAction("{\"puc\": 7, \"issue_id\": 42}")
        val summary = Robolectric.buildActivity(SummaryActivity::class.java, started()).setup().get()
        // The table of contents URL is the template filled with app id 1003, puc 7 and issue 42.
        assertEquals(String.format(SummaryActivity.TEMPLATE_TOC, 1003, 7, 42),
            shadowOf(summary.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // Built without these values, the screen closes at once.
        assertTrue(Robolectric.buildActivity(SummaryActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun settingsScreenChecksAppliesAndRestartsTheKiosk() {
        launch()
        bridge.goToNativeView("settings")
        val intent = started()
        var settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val site = settings.findViewById<EditText>(R.id.angularUrl)
        assertEquals(url("/site/"), site.text.toString())
        assertEquals(url("/api/"), settings.findViewById<EditText>(R.id.phenixUrl).text.toString())
        try {
            // The crash button throws CrashTest straight out of the click.
            settings.findViewById<Button>(R.id.testCrashButton).performClick()
            throw AssertionError("no crash")
        } catch (expected: CrashTest) {
        }

        site.setText("")
        // An empty site field shows the emptyField error and keeps the screen open.
        settings.findViewById<Button>(R.id.applyButton).performClick()
        assertEquals(settings.getString(R.string.emptyField), site.error)
        site.setText(url("/site/"))
        settings.findViewById<Button>(R.id.applyButton).performClick()
        assertTrue(settings.isFinishing)

        settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        settings.findViewById<EditText>(R.id.angularUrl).setText(url("/v2/"))
        // A changed URL is applied to AppSetting and restarts the main activity with CLEAR_TASK.
        settings.findViewById<Button>(R.id.applyButton).performClick()
        assertEquals(url("/v2/"), AppSetting.angularUrl)
        val restart = shadowOf(settings).nextStartedActivity
        assertEquals(HybridActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        settings.findViewById<Button>(R.id.cancelButton).performClick()
        assertTrue(settings.isFinishing)
    }

    @Test
    fun nativeActionCallsTheBridgeOnTheUiThreadAndReportsUnknownNames() {
        launch()
        // nativeAction runs the named bridge method on the UI thread, so the looper is idled
        // before checking.
        bridge.nativeAction("goToNativeView", "settings")
        idle()
        assertEquals(SettingsActivity::class.java.name, started().component!!.className)
        bridge.nativeAction("libraryIssues")
        assertTrue(lastJs.startsWith("window.libraryCatalog.zone.run"))
        // An unknown name shows no dialog in this app.
        bridge.nativeAction("missing", "{}", "done")
        idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // This subclass differs only by package name; for it, an unknown action opens a dialog
        // holding the data.
        val sampler = Robolectric.buildActivity(SamplerActivity::class.java).setup().get()
        sampler.nativeActionNotFound("missing(data, callback)", "{\"a\": 1}", "done")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("{\"a\": 1}", dialog.findViewById<EditText>(R.id.dataEdit).text.toString())
        // The negative button leads to a second dialog that asks for the callback parameter.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        val parameter = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        parameter.findViewById<EditText>(R.id.paramEdit).setText("it's")
        parameter.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The callback is invoked through its zone with the parameter quoted, and the apostrophe
        // appears as the marker in the expected string.
        assertEquals("window.done.zone.run(() => {window.done.componentFn('it@_#_@s');});",
            shadowOf(sampler.findViewById<WebView>(R.id.webView)).lastEvaluatedJavascript)
    }

    class SamplerActivity : HybridActivity() {
        override fun getPackageName() = "com.elvavia.delimobi.sampler"
    }

    @Test
    fun animationsMoveTheWebViewAndTheSnapshot() {
        launch()
        val shot = activity.findViewById<ImageView>(R.id.screenShotView)
        val container = shot.parent as android.view.ViewGroup
        bridge.hybribAnimation("{\"action\": \"prepare\"}")
        idle()
        assertTrue(shot.drawable != null && container.getChildAt(container.childCount - 1) == shot)
        // push starts the WebView one width to the right and slides it to 0 within 300 ms, leaving
        // it on top.
        bridge.hybribAnimation("{\"action\": \"push\", \"duration\": 300, \"delay\": 0}")
        idle()
        assertEquals(webView.width.toFloat(), webView.x, 0f)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0f, webView.x, 0f)
        assertEquals(webView, container.getChildAt(container.childCount - 1))
        bridge.hybribAnimation("{\"action\": \"dismiss\", \"duration\": 300}")
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0f, shot.alpha, 0f)
        // modal places the WebView one height down; cancel moves it one width to the left.
        bridge.hybribAnimation("{\"action\": \"modal\"}")
        idle()
        assertEquals(webView.height.toFloat(), webView.y, 0f)
        bridge.hybribAnimation("{\"action\": \"cancel\"}")
        idle()
        assertEquals(-webView.width.toFloat(), webView.x, 0f)
    }

    @Test
    fun notificationPermissionIsAskedOnce() {
        launch()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // -1 is PackageManager.PERMISSION_DENIED; even a refusal marks the request as made.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        assertTrue(AppSetting.alreadyRequestedNotifications)
        val next = Robolectric.buildActivity(HybridActivity::class.java).setup().get()
        assertNull(shadowOf(next).lastRequestedPermission)
    }

    @Test
    fun selfTestReportsTheFailingUrl() {
        online()
        assertEquals(List(3) { true to "" }, HybridAppGeneriqueTest().allTest())
        serve("/api/1003/info", status = 500)
        // A failing service check reports the URL it tried.
        assertEquals(false to "URL TEST FAIL : ${url("/api/1003/info")}", HybridAppGeneriqueTest().testSettingService())
    }

    @Test
    fun toastShowsTheStyledTextAtTheTop() {
        launch()
        activity.toastMessage(R.string.downloadFailed)
        idle()
        val toast = ShadowToast.getLatestToast()
        assertEquals(activity.getString(R.string.downloadFailed), toast.view!!.findViewById<TextView>(R.id.text).text)
        assertEquals(Gravity.TOP, toast.gravity)
        assertEquals(activity.resources.getDimensionPixelOffset(R.dimen.toastTopOffset), toast.yOffset)
    }

    @Test
    fun appSettingBuildsUrlsAndTakesVersionsOnlyFromTheSite() {
        // serviceUrl joins the API URL, the app id and the path: /api/ plus 1003 plus /info.
        assertEquals(url("/api/1003/info"), AppSetting.serviceUrl("/info"))
        // A version in a URL outside the site is not taken.
        AppSetting.extractWebsiteVersionFromUrl("https://cdn.example/4.5.6/app.js")
        assertNull(AppSetting.currentVersion)
        assertEquals(url("/site/"), AppSetting.websiteUrl(false))
        // Only the dotted numbers are kept, so v3.10.2-beta gives 3.10.2. websiteUrl(false)
        // appends that version to the site URL, and websiteUrl(true) leaves it out.
        AppSetting.extractWebsiteVersionFromUrl(url("/site/v3.10.2-beta/"))
        assertEquals(url("/site/3.10.2/"), AppSetting.websiteUrl(false))
        assertEquals(url("/site/"), AppSetting.websiteUrl(true))
    }
}
