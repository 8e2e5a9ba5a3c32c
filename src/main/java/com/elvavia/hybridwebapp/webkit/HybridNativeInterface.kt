package com.elvavia.hybridwebapp.webkit

import android.app.Activity
import android.content.Context

import com.elvavia.datamanager.CatalogManager
import com.elvavia.datamanager.DLYDocument
import com.elvavia.datamanager.Document
import com.elvavia.hybridwebapp.tools.HybridAppBonus
import com.elvavia.hybridwebapp.tools.HybridAppReader

import java.util.Observable

interface HybridNativeInterface {
    /// Get the last content activity.
    val currentActivity: Activity

    val context: Context

    /// Execute js by evaluate.
    fun executeJS(javascript: String)

    /// Open another web view described by the given json.
    fun otherWebView(json: String)

    /// Send a toast message with message with a ressource id.
    fun toastMessage(messageId: Int)

    /// Send a toast message.
    fun toastMessage(message: String)

    var appInCache: Boolean

    /// Calback if no native function was implement to respond from html/js message.
    fun nativeActionNotFound(action: String, data: String? = null, callback: String? = null)

    fun updateReadingState(document: Document, isReading: Boolean)

    val reader: HybridAppReader
    val tokenChangeObservable: Observable
    val catalogMgr: CatalogManager
    fun tokenChange(newToken: Token)

    val bonus: HybridAppBonus

    fun summaryView(json: String)
    fun prepareAnimation()
    fun cancelHybridAnimation()
    fun hybridAnimation(withType: HybridAnimationType, duration: Long , delay: Long)
    fun openExternalBrowser(url: String)
    fun openExternalDial(url: String)
    fun openExternalMailer(url: String)
    fun hideLaunchScreen()
    fun openSettingsActivity()
    fun showLaunchScreen()

    fun aditionnalUrlInsterception(): Map<String, (doc: DLYDocument) -> URLResponse>?
}
