package com.elvavia.hybridwebapp.webkit

import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface

import com.elvavia.datamanager.DLYDocument
import com.elvavia.datamanager.Document
import com.elvavia.documentdownloader.DocumentDownloader
import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.R
import com.elvavia.hybridwebapp.extend.downloadWithToken
import com.elvavia.hybridwebapp.extend.get

import java.lang.reflect.InvocationTargetException

import org.json.JSONObject

/**
 * ## HybridJSInterface
 * - Interface to use in a `webview` to call interactive function in the `Activity`.
 * - Use anotation `@JavascriptInterface` to set a access to a interactive function in this `HybridJSInterface`.
 * It's a direct big gate between `html/javascript` and `kotlin/java`, so **CAREFUL!**
 * - The structure is like this:
 *  ```
 *  HybridWebView(Kotlin / Java)   <->   HybridJSInterface(Kotlin)   <->   html / javascript
 *  ```
 * - ⚠️ **💥 IMPORTANT 💥** ⚠️:
 * > ***💡🚨 Note that injected objects will not appear in JavaScript until
 * the page is next (re)loaded. For example, for an object injected before the document's body element is ready,
 * a JavaScript listener on the DOMContentLoaded event should be used. JavaScript code can be injected in the
 * onPageFinished(android.webkit.WebView, java.lang.String) method.💡💡💡***
 *
 * - The HybridJSInterface app's bridge between javascript to Native
 *  @param nativeInterface [HybridNativeInterface], hybrid app's bridge to native code
 */
open class HybridJSInterface(protected val nativeInterface: HybridNativeInterface) {
    /// [HybridStoreHandler] Create one instance of `HybridStoreHandler` to communicate with the store
    private val storeHandler = HybridStoreHandler(nativeInterface)
    private var token: Token? = null


    /**
     * @fun [callJs]
     * permit to call good `Javascript` function with data in `string`.
     * @param jsFuncName: [String] is the javascript function to call, need to be an angular function.
     * @param param: [String] data to send to javascript function (angular).  (Default `""`)
     */
    fun callJs(jsFuncName: String, param: String = "") {
        // Runs the angular component function inside its zone; backslashes are escaped so the page
        // receives param as it is, and single quotes are sent as `@_#_@`
        val javascript = "window.$jsFuncName.zone.run(() => {window.$jsFuncName.componentFn('${param.replace("\\", "\\\\").replace("'", "@_#_@")}');});"

        nativeInterface.executeJS(javascript)
    }

    // ## Utilities to `Call native functions` **(JavaScript to Kotlin)**
    /**
     * @fun [nativeAction]: [JavascriptInterface] utilities to `Call native function` from
     * an html/javascript to Kotlin.
     * @param fctName: [String], name of the function in `HybridJSInterface`, we want to call .
     *
     * The function is looked up by name and invoked on the **UI Thread**.
     */
    @JavascriptInterface
    fun nativeAction(fctName: String) {
        nativeInterface.currentActivity.runOnUiThread {
            val clean_name = "${fctName}()"

            try {
                this.javaClass.getMethod(fctName).invoke(this)
            } catch (e: NoSuchMethodException) {
                Log.e("HybridJSInterface", "Could not find function: $clean_name")
                nativeInterface.nativeActionNotFound(clean_name)
            } catch (e: InvocationTargetException) {
                Log.e("HybridJSInterface", "Function invocation failed: $clean_name\n" +
                        "This may be caused by an error thrown by the function")
                nativeInterface.nativeActionNotFound(clean_name)
            }
        }
    }

    /**
     * @fun [nativeAction]: [JavascriptInterface] utilities to `Call native function` from
     * an html/javascript to Kotlin.
     * @param fctName: [String], name of the function, we want to call, in `HybridJSInterface`.
     * @param data: [String], data to send to function.
     */
    @JavascriptInterface
    fun nativeAction(fctName: String, data: String) {
        nativeInterface.currentActivity.runOnUiThread {
            val clean_name = "${fctName}(data)"

            try {
                this.javaClass.getMethod(fctName, String::class.java).invoke(this, data)
            } catch (e: NoSuchMethodException) {
                Log.e("HybridJSInterface", "Could not find function: $clean_name")
                nativeInterface.nativeActionNotFound(clean_name, data)
            } catch (e: InvocationTargetException) {
                Log.e("HybridJSInterface", "Function invocation failed: $clean_name\n" +
                        "This may be caused by an error thrown by the function")
                nativeInterface.nativeActionNotFound(clean_name, data)
            }
        }
    }

    /**
     * @fun [nativeAction]: [JavascriptInterface] utilities to `Call native function` from
     * an html/javascript to Kotlin.
     * @param fctName: [String], name of the function, we want to call, in `HybridJSInterface`.
     * @param data: [String], data to send to function.
     * @param callbackName: [String], callback name of the angular function.
     */
    @JavascriptInterface
    fun nativeAction(fctName: String, data: String, callbackName: String) {
        nativeInterface.currentActivity.runOnUiThread {
            val clean_name = "${fctName}(data, callback)"

            try {
                this.javaClass.getMethod(fctName, String::class.java, String::class.java).invoke(this, data, callbackName)
            } catch (e: NoSuchMethodException) {
                Log.e("HybridJSInterface", "Could not find function: $clean_name")
                nativeInterface.nativeActionNotFound(clean_name, data, callbackName)
            } catch (e: InvocationTargetException) {
                Log.e("HybridJSInterface", "Function invocation failed: $clean_name\n" +
                        "This may be caused by an error thrown by the function")
                nativeInterface.nativeActionNotFound(clean_name, data, callbackName)
            }
        }
    }

    // ## How to call `angular` function (Kotlin to JavaScript)
    /**
     * @fun [defineDeviceToken]
     * call `angular` function using `callJs` to send
     * **device token**, **name**, **description**,
     * **version application**, **os**
     */
    @JavascriptInterface
    fun defineDeviceToken() {
        val deviceApllicationInformation = JSONObject()

        try {
            val deviceToken = DocumentDownloader.deviceToken(null)
            deviceApllicationInformation.put("device_token", deviceToken)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        val appVersion = getApplicationVersion()
        deviceApllicationInformation.put("device_description", android.os.Build.MODEL)
        deviceApllicationInformation.put("device_os", "Android "+ Build.VERSION.RELEASE)
        deviceApllicationInformation.put("app_id", AppSetting.appId)
        deviceApllicationInformation.put("api_key", AppSetting.apiKey)
        deviceApllicationInformation.put("api_url", AppSetting.phenixUrl)
        deviceApllicationInformation.put("app_version", "${appVersion.versionName} (${appVersion.versionCode})")
        deviceApllicationInformation.put("angular_version", AppSetting.currentVersion.toString())

        val json = deviceApllicationInformation.toString()

        callJs("deviceApllicationInformation", json)

        nativeInterface.appInCache = true
    }

    /**
     * @func [getApplicationVersion]
     * return information about the app `version code` and `version name`,
     * read from the app's `BuildConfig`.
     *
     * @return [AppVersion]
     */
    private fun getApplicationVersion(): AppVersion {
        val cl = Class.forName("${nativeInterface.context.packageName}.BuildConfig")
        val vc = cl.getField("VERSION_CODE")
        val vn = cl.getField("VERSION_NAME")

        return AppVersion(vc.get(null) as Int, vn.get(null) as String)
    }

    /**
     * @fun [goToNativeView]
     * @param input: [String],
     * permit to call some function like `intent-settings`
     */
    @JavascriptInterface
    fun goToNativeView(input: String) {
        if (input == "settings") nativeInterface.openSettingsActivity()
        else nativeInterface.otherWebView(input)
    }

    /**
     * @fun [documentMainAction]
     * reads the document if readable, cancels its download if downloading, downloads it otherwise.
     * @param json: [String], json description of the document.
     * @see DLYDocument
     */
    @JavascriptInterface
    fun documentMainAction(json: String) {
        Log.d("documentAction", json)

        val obj = JSONObject(json)

        val doc: DLYDocument = nativeInterface.catalogMgr.get(obj) ?: return

        if (doc.checkReadable()) {
            nativeInterface.reader.read(doc)
        } else if (doc in nativeInterface.catalogMgr.inDownloading) {
            doc.cancelDownload()
        } else { // Is not downloading or in download list
            token?.let {
                doc.downloadWithToken(it)
            }
        }
    }

    /**
     * @fun [documentSecondAction]
     * deletes the document if readable, cancels its download otherwise.
     * @param json: [String], json description of the document.
     * @see DLYDocument
     */
    @JavascriptInterface
    fun documentSecondAction(json: String) {
        val obj = JSONObject(json)

        val doc: DLYDocument = nativeInterface.catalogMgr.get(obj) ?: return

        if (doc.checkReadable()) {
            nativeInterface.catalogMgr.delete(doc)
        } else if (doc.downloader != null){ // Is downloading
            doc.cancelDownload()
        }
    }

    /**
     * @fun [documentSummaryAction]
     *  show a summary of the document
     * @param json: [String], json description of the document.
     * @see DLYDocument
     */
    @JavascriptInterface
    fun documentSummaryAction(json: String) { nativeInterface.summaryView(json) }

    @JavascriptInterface
    fun libraryIssues() {
        val catalog_lib = nativeInterface.catalogMgr.getAlllMetadata()
        Log.d("libraryCatalog", catalog_lib.toString())
        callJs("libraryCatalog", catalog_lib.toString())
    }

    // Token
    // ## Utilities to `Call native functions` **(HTML/JavaScripte to Kotlin)**
    @JavascriptInterface
    fun tokenChange(json: String) {
        val data = JSONObject(json)

        if (!data.has("token")) return
        if (!data.has("isAuthentified")) return
        if (!data.has("storeSelected")) return

        val tokenStr: String = data.getString("token") ?: return
        val isAuthenticated = data.getBoolean("isAuthentified")
        val storeSelected = data.getJSONObject("storeSelected") ?: return
        if (!storeSelected.has("id")) return
        if (!storeSelected.has("label")) return
        val storeId = storeSelected.get("id").toString()
        val storeLabel = storeSelected.getString("label") ?: return
        val customerHash = data.optString("customerHash")

        val store = Store(storeId, storeLabel)
        token = Token(tokenStr, isAuthenticated, store, customerHash)

        nativeInterface.tokenChange(token!!)
        onTokenChanged(token!!)
        storeHandler.updateSettings(token!!)
    }

    /**
     * Can be overridden in subclasses.
     */
    open fun onTokenChanged(token: Token) {}

    // ## Utilities to `launch store purchases`
    @JavascriptInterface
    fun completeWithRealPrice(json: String, jsCallback: String) {
        try {
            val data = JSONObject(json)
            storeHandler.askPriceFor(data) {
                if (!it.has("error")) callJs(jsCallback, it.toString())
            }
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }

    @JavascriptInterface
    fun purchaseWithOffer(json: String, jsCallback: String) {
        try {
            val data = JSONObject(json)
            storeHandler.askPurchaseFor(data, nativeInterface.currentActivity) {
                callJs(jsCallback, it.toString())
            }
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }

    @JavascriptInterface
    fun restorePurchased(json: String, jsCallback: String) {
        try {
            storeHandler.askRestorePurchased {
                callJs(jsCallback, it.toString())
            }
        }  catch (th: Throwable) {
            th.printStackTrace()
        }
    }

    @JavascriptInterface
    fun hybribAnimation(json: String) {
        val data = JSONObject(json)

        if (!data.has("action")) return
        val action = data.getString("action") ?: return
        val duration = data.optLong("duration", 0)
        val delay = data.optLong("delay", 0)

        when(action) {
            "push" -> nativeInterface.hybridAnimation(HybridAnimationType.PUSH, duration, delay)
            "modal" -> nativeInterface.hybridAnimation(HybridAnimationType.MODAL, duration, delay)
            "pop" -> nativeInterface.hybridAnimation(HybridAnimationType.POP, duration, delay)
            "dismiss" -> nativeInterface.hybridAnimation(HybridAnimationType.DISMISS, duration, delay)
            "prepare" -> nativeInterface.prepareAnimation()
            "cancel" -> nativeInterface.cancelHybridAnimation()
        }
    }

    /**
     * @fun [updateReadingState]: `update` document information in html/javascript.
     * @param document: [Document], `document` to use to update information and reading state.
     * @param isReading: [Boolean], whether the document is being read.
     * @see callJs
     * @see Document
     * @see DLYDocument
     */
    fun updateReadingState(document: Document, isReading: Boolean) {
        val data = document.getMetadata() ?: return

        if (isReading) {
            data.put("state", 1.5f)
        } else {
            data.put("state", 2.0f)
        }

        callJs("updateDownloadState", data.toString())
    }

    /**
     * @fun [updateDownloadState]: `update` document information in html/javascript.
     * @param document: [Document], `document` to use to update information and download state.
     * @see callJs
     * @see Document
     * @see DLYDocument
     */
    fun updateDownloadState(document: Document) {
        if (document.getStatusValue() == -1f) { nativeInterface.toastMessage(R.string.downloadFailed) }

        val state = document.getStatusValue()

        val data: JSONObject = document.getMetadata() ?: return

        data.put("state", state)

        callJs("updateDownloadState", data.toString())
    }
}
