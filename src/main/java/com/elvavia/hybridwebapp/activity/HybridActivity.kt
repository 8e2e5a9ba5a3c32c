/*
 * Hosts a web app in a WebView and acts as the native side of its JavaScript bridge. onCreate
 * builds the layout, configures the WebView with a JS interface named "Android", and registers for
 * catalog changes and for lifecycle events of every activity. Each onResume may ask for
 * notification permission, then shows the launch screen and starts an internet check. The check's
 * result in onInternetAccessChecked decides which URL is loaded. Bridge calls then drive the
 * launch screen, external intents, screenshot-based transitions and token notifications, while the
 * lifecycle callbacks track the foreground activity and pass ReaderActivity events to the reader.
 */
package com.elvavia.hybridwebapp.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.MailTo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.elvavia.datamanager.CatalogManager
import com.elvavia.datamanager.DLYDocument
import com.elvavia.datamanager.Document
import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.OneSignalApplication
import com.elvavia.hybridwebapp.R
import com.elvavia.hybridwebapp.analytics.HybridAppLogger
import com.elvavia.hybridwebapp.task.HybridAccesssCheckTask
import com.elvavia.hybridwebapp.task.InternetAccessCallback
import com.elvavia.hybridwebapp.tools.HybridAppBonus
import com.elvavia.hybridwebapp.tools.HybridAppReader
import com.elvavia.hybridwebapp.tools.styledToastMessage
import com.elvavia.hybridwebapp.webkit.HybridAnimationType
import com.elvavia.hybridwebapp.webkit.HybridJSInterface
import com.elvavia.hybridwebapp.webkit.HybridNativeInterface
import com.elvavia.hybridwebapp.webkit.HybridWebViewClient
import com.elvavia.hybridwebapp.webkit.Token
import com.elvavia.hybridwebapp.webkit.URLResponse
import com.elvavia.pdfreader.ui.ReaderActivity

import java.util.Observable
import java.util.Observer

import org.json.JSONException
import org.json.JSONObject

/**
 * The class is open, and its override members stay open. A subclass can therefore replace the JS
 * interface or the extra URL interceptions without changing this flow.
 */
open class HybridActivity : AppCompatActivity(),
    InternetAccessCallback,
    Observer,
    HybridNativeInterface,
    Application.ActivityLifecycleCallbacks
{
    // Observable only notifies observers while its changed flag is set, so newToken sets the flag
    // before notifying and clears it afterwards. Each new token then reaches every registered
    // observer exactly once, starting with the logger.
    inner class TokenObservable : Observable() {
        internal fun newToken(token: Token) {
            setChanged()
            notifyObservers(token)
            clearChanged()
        }
    }

    // Assigned in onCreate from CatalogManager.getDefault, so reading it before onCreate throws
    // UninitializedPropertyAccessException.
    override lateinit var catalogMgr: CatalogManager
    private lateinit var sharedPref : SharedPreferences
    // Created on first access, which happens in onCreate when the logger is added as a token
    // observer.
    private val logger by lazy { HybridAppLogger(this) }
    override val reader by lazy { HybridAppReader(this) }
    override val bonus by lazy { HybridAppBonus(this) }
    override val tokenChangeObservable = TokenObservable()

    /* Subclasses may override this to provide their own JS interface. */
    protected open fun createJSInterface(): HybridJSInterface =  HybridJSInterface(this)

    // Holds the state the last URL was loaded for. A later check that returns the same state skips
    // the reload and only hides the launch screen.
    private var previousOnlineState = OnlineState.Undefined
    private lateinit var webView: WebView
    private lateinit var launchScreen: View
    private lateinit var jsInterface: HybridJSInterface
    private lateinit var screenShotView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Private preferences file that persists appInCache between launches.
        sharedPref = getSharedPreferences("HybridData", Context.MODE_PRIVATE)
        tokenChangeObservable.addObserver(logger)

        if (Document.documentsFolderRootPath == null)
            Document.documentsFolderRootPath = "file://${applicationContext.filesDir.path}/"

        setContentView(R.layout.activity_hybrid)
        webView = findViewById(R.id.webView)
        launchScreen = findViewById(R.id.launchScreen)
        // Consumes every touch so nothing beneath the launch screen reacts while it is visible.
        launchScreen.setOnTouchListener { _, _ -> true }
        // Must run after webView is assigned, because it configures that instance and creates
        // jsInterface.
        setWebSettings()
        this.catalogMgr = CatalogManager.getDefault(this.applicationContext)
        // Catalog changes arrive in update, which refreshes the page's issue list.
        this.catalogMgr.addObserver(this)

        // Registered on the Application, so callbacks arrive for every activity in the process,
        // including this one, until onDestroy unregisters them.
        application.registerActivityLifecycleCallbacks(this)

        screenShotView = findViewById(R.id.screenShotView)
        // Puts the WebView above its sibling views, such as screenShotView, in the initial layout.
        webView.bringToFront()
    }

    private fun setWebSettings() {
        webView.settings.domStorageEnabled = true
        webView.settings.userAgentString = "com.elvavia.hybride.app.android"
        webView.settings.allowFileAccess = true
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webView.settings.javaScriptEnabled = true

        jsInterface = createJSInterface()
        // Page scripts reach this object as window.Android. That only works because JavaScript is
        // enabled above.
        webView.addJavascriptInterface(jsInterface, "Android")

        webView.webViewClient = HybridWebViewClient(this)
    }

    // Defaults to no extra URL handlers for the web view client.
    override fun aditionnalUrlInsterception(): Map<String, (DLYDocument) -> URLResponse> = mapOf()

    // Both arguments are ignored. Any catalog notification triggers a full libraryIssues call on
    // the bridge.
    override fun update(observable: Observable?, param: Any?) {
        this.jsInterface.libraryIssues()
    }

    override fun onResume() {
        super.onResume()
        // POST_NOTIFICATIONS is a runtime permission only from API 33. It is requested only when
        // the app runs under OneSignalApplication.
        if (application is OneSignalApplication && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestPostNotification()
        // Runs on every resume. onInternetAccessChecked avoids reloading the page when the online
        // state has not changed.
        loadWebsite()
    }

    /**
     * Handle Android 13 push notifications
     */
    private val REQUEST_CODE = 111
    // Three outcomes: already granted (log only), already asked once (log only, no prompt), or a
    // system prompt whose answer arrives in onRequestPermissionsResult.
    private fun requestPostNotification()
    {
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            Log.d("Notifications", "PERMISSION ALREADY GRANTED")
        else if (AppSetting.alreadyRequestedNotifications)
            Log.d("Notifications", "PERMISSION ALREADY PROMPTED")
        else
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE)
        {
            // Set whatever the answer, so the user is prompted at most once.
            AppSetting.alreadyRequestedNotifications = true
            // grantResults can be empty when the request was interrupted, which is logged as
            // denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                Log.d("Notifications", "PERMISSION GRANTED")
            else
                Log.d("Notifications", "PERMISSION DENIED")
        }
    }

    private fun loadWebsite() {
        launchScreen.visibility = View.VISIBLE
        // The task reports back through onInternetAccessChecked.
        HybridAccesssCheckTask(this).execute()
    }

    override fun onInternetAccessChecked(isOnline: Boolean) {
        // The check can finish after the activity has started finishing. Touching the WebView then
        // is skipped.
        if (this.isFinishing || this.isDestroyed) return

        // Offline with no cached app, the bundled page is shown. previousOnlineState is reset, so the
        // next check loads the real site again.
        if (!isOnline && !this.appInCache) {
            this.webView.loadUrl("file:///android_asset/offline_without_cache/index.html")
            previousOnlineState = OnlineState.Undefined
            return
        }

        // Example: first check online gives Undefined versus Online, so the online URL loads. The
        // next resume online matches and only hides the launch screen. Going offline gives
        // Offline, which differs, so the offline URL loads.
        val newState = if (isOnline) OnlineState.Online else OnlineState.Offline
        if (previousOnlineState == newState) {
            // No load happens here, so the launch screen is hidden directly. On the load path it
            // stays visible until hideLaunchScreen is called.
            this.launchScreen.visibility = View.GONE
            return
        }

        val url = AppSetting.websiteUrl(isOnline)

        // Control cache
        if (isOnline)
            webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        else
            webView.settings.cacheMode = WebSettings.LOAD_DEFAULT

        this.webView.loadUrl(url)
        previousOnlineState = newState
    }

    override fun onDestroy() {
        // Removes both registrations so a destroyed activity receives no more catalog updates or
        // lifecycle callbacks.
        catalogMgr.deleteObserver(this)
        application.unregisterActivityLifecycleCallbacks(this)
        super.onDestroy()
    }

    // HybridNativeInterface

    override val context get() : Context = this

    // Backed by the "appInCache" preference and false until first set. When false, being offline
    // shows the bundled page.
    override var appInCache : Boolean
        get() = sharedPref.getBoolean("appInCache", false)
        set(value) {
            val editor = sharedPref.edit()
            editor.putBoolean("appInCache", value)
            // apply writes asynchronously, so the value is readable at once but may not be on disk
            // yet.
            editor.apply()
        }

    override fun hideLaunchScreen() {
        launchScreen.visibility = View.GONE
    }

    override fun showLaunchScreen() {
        launchScreen.visibility = View.VISIBLE
    }

    override fun openExternalMailer(url: String) {
        try {
            val mailTo = MailTo.parse(url)
            val intent = Intent(Intent.ACTION_SEND)
            // The mailto fields are copied into an ACTION_SEND intent. The message/rfc822 type
            // limits the chooser to apps that handle email.
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to))
            intent.putExtra(Intent.EXTRA_TEXT, mailTo.body)
            intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject)
            intent.putExtra(Intent.EXTRA_CC, mailTo.cc)
            intent.type = "message/rfc822"
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e("HybridActivity", "Could not find mailer application")
        }
    }

    override fun openExternalDial(url: String) {
        try {
            // The app is chosen by the URI scheme, for example tel: for a dialer.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Log.e("HybridActivity", "Could not find phone application")
        }
    }

    override fun openExternalBrowser(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Log.e("HybridActivity", "Could not find browser application")
        }
    }

    // Posted to the WebView's thread, because bridge calls may arrive on another thread and
    // evaluateJavascript must run on the UI thread. Any result is discarded.
    override fun executeJS(javascript: String) {
        webView.post {
            webView.evaluateJavascript(javascript,null)
        }
    }

    override fun otherWebView(json: String) {
        val jsonObj = JSONObject(json)
        // Expects JSON like {"url":"..."}. A missing key throws JSONException, and a non-string
        // value throws ClassCastException.
        val webUrl = jsonObj.get("url") as String
        val i = Intent(this, OtherWebActivity::class.java)

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        i.putExtra("URL_TO_LOAD", webUrl)
        this.startActivity(i)
    }

    @Throws(JSONException::class)
    override fun summaryView(json: String) {
        val jsonObj = JSONObject(json)
        // Both values must be JSON integers, for example {"puc":3,"issue_id":42}. Quoted numbers
        // fail the Int cast.
        val puc = jsonObj.get("puc") as Int
        val issueId = jsonObj.get("issue_id") as Int

        val i = Intent(this, SummaryActivity::class.java)

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        i.putExtra(SummaryActivity.KEY_PUC, puc)
        i.putExtra(SummaryActivity.KEY_DOC_ID, issueId)
        startActivity(i)
    }

    override fun openSettingsActivity() {
        val settingsIntent = Intent(this, SettingsActivity::class.java)
        // Passes the runtime class name, so a subclass passes its own name rather than
        // HybridActivity.
        settingsIntent.putExtra(SettingsActivity.KIOSK_ACTIVITY_CLASS, this::class.qualifiedName)
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(settingsIntent)
    }

    override fun toastMessage(messageId: Int) =
        this.styledToastMessage(messageId)

    override fun toastMessage(message: String) =
        this.styledToastMessage(message)

    // The debug dialog appears only in the sampler package. In every other package an unknown
    // action is silently ignored.
    override fun nativeActionNotFound(action: String, data: String?, callback: String?) {
        if (packageName == "com.elvavia.delimobi.sampler") {
            val title = getString(R.string.nativeActionNotFoundTitle, action)
            val builder = AlertDialog.Builder(this).setTitle(title)

            if (data != null) { // Affiche les données
                val inflater = LayoutInflater.from(this)
                val layout = inflater.inflate(R.layout.data_view, null)
                layout.findViewById<EditText>(R.id.dataEdit).setText(data)
                builder.setView(layout)
            }
            if (callback != null) { // Appelle le callback
                val label = getString(R.string.callback, callback)
                // This button opens a second dialog where a parameter can be typed for the
                // callback.
                builder.setNegativeButton(label) { _, _ ->
                    showCallbackParameter(callback)
                }
            }
            builder.setNeutralButton(android.R.string.cancel, null)

            builder.show()
        }
    }

    // Sends the callback name and the typed text to the page through jsInterface.callJs.
    private fun showCallbackParameter(callback: String) {
        val title = getString(R.string.callbackTitle, callback)
        val builder = AlertDialog.Builder(this).setTitle(title)
        val inflater = LayoutInflater.from(this)
        val layout = inflater.inflate(R.layout.param_view, null)
        val paramEdit = layout.findViewById<EditText>(R.id.paramEdit)
        builder.setView(layout)
        builder.setPositiveButton(R.string.call) { _, _ ->
            jsInterface.callJs(callback, paramEdit.text.toString())
        }
        builder.setNeutralButton(android.R.string.cancel, null)
        builder.show()
    }

    // Draws the current container into a bitmap and shows it in screenShotView on top. The
    // following hybridAnimation can then move this snapshot while the WebView shows new content.
    override fun prepareAnimation() {
        runOnUiThread(fun() {
            val container = this.findViewById<RelativeLayout>(R.id.container)
            val bitmap = Bitmap.createBitmap(container.width, container.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            container.draw(canvas)
            screenShotView.bringToFront()
            screenShotView.x = 0f
            screenShotView.y = 0f
            screenShotView.alpha = 1f
            screenShotView.setImageBitmap(bitmap)
        })
    }

    // POP with zero duration and delay jumps both views straight to their end positions, which
    // ends any pending transition.
    override fun cancelHybridAnimation() {
        this.hybridAnimation(HybridAnimationType.POP, 0, 0)
    }
    // Each type animates the snapshot against the WebView. With a width of 1080, POP moves the
    // WebView from x -1080 to 0 while the snapshot goes to translationX 1080. PUSH mirrors this
    // from x 1080. MODAL slides the WebView up from below while fading it in. DISMISS slides the
    // snapshot down and fades it out.
    override fun hybridAnimation(withType: HybridAnimationType, duration: Long, delay: Long) {
        runOnUiThread(fun() {
            when (withType) {
                HybridAnimationType.POP -> {
                    val animation = screenShotView.animate().setStartDelay(delay).setDuration(duration)

                    // Setting x changes translationX relative to the view's left edge, so
                    // animating translationX to 0 returns the view to its layout position.
                    this.webView.x = - webView.width.toFloat()
                    animation.translationX(webView.width.toFloat())
                    val webViewAnim = this.webView.animate().setStartDelay(delay).setDuration(duration)
                    // The WebView goes back on top only when its animation ends, so the snapshot
                    // stays visible during the move.
                    webViewAnim.withEndAction { webView.bringToFront() }.translationX(0f)
                }
                HybridAnimationType.PUSH -> {
                    val animation = screenShotView.animate().setStartDelay(delay).setDuration(duration)

                    this.webView.x = webView.width.toFloat()
                    animation.translationX(-webView.width.toFloat())
                    val webViewAnim = this.webView.animate().setStartDelay(delay).setDuration(duration)
                    webViewAnim.withEndAction { webView.bringToFront() }.translationX(0f)
                }
                HybridAnimationType.MODAL -> {
                    this.webView.y = webView.height.toFloat()
                    this.webView.alpha = 0f
                    this.webView.bringToFront()
                    this.webView.animate().setStartDelay(delay).setDuration(duration).translationY(0f).alpha(1f)
                }
                HybridAnimationType.DISMISS -> {
                    screenShotView.animate().setStartDelay(delay).setDuration(duration).withEndAction { webView.bringToFront() }.translationY(webView.height.toFloat()).alpha(0f)
                }
            }
        })
    }

    // Notifies every token observer, including the logger.
    override fun tokenChange(newToken: Token) =
        this.tokenChangeObservable.newToken(newToken)

    override fun updateReadingState(document: Document, isReading: Boolean) =
        this.jsInterface.updateReadingState(document, isReading)


    // Last activity created, started or resumed in the process. It is not cleared on destroy, and
    // this activity is used while it is null.
    private var _currentActivity: Activity? = null
    override val currentActivity: Activity get() = this._currentActivity ?: this

    // Only ReaderActivity events are forwarded to the reader. Pause, stop, save and destroy leave
    // _currentActivity unchanged.
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        this._currentActivity = activity
        if (activity is ReaderActivity)
            this.reader.onActivityCreated(activity, savedInstanceState)
    }
    override fun onActivityStarted(activity: Activity) {
        this._currentActivity = activity
        if (activity is ReaderActivity)
            this.reader.onActivityStarted(activity)
    }
    override fun onActivityResumed(activity: Activity) {
        this._currentActivity = activity
        if (activity is ReaderActivity)
            this.reader.onActivityResumed(activity)
    }
    override fun onActivityPaused(activity: Activity) {
        if (activity is ReaderActivity)
            this.reader.onActivityPaused(activity)
    }
    override fun onActivityStopped(activity: Activity) {
        if (activity is ReaderActivity)
            this.reader.onActivityStopped(activity)
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        if (activity is ReaderActivity)
            this.reader.onActivitySaveInstanceState(activity, outState)
    }
    override fun onActivityDestroyed(activity: Activity) {
        if (activity is ReaderActivity)
            this.reader.onActivityDestroyed(activity)
    }
}
