/*
 * Holds process-wide app configuration in a companion object. applySettings keeps the application
 * context and a DataSetting, and configures FidjiStoreKit with the app id, phenix URL and API key.
 * It must run before any other member is read, or the lateinit fields throw. The read-only
 * properties forward to the DataSetting. A private SharedPreferences file stores a
 * notification-request flag and the last website version, which websiteUrl uses when offline.
 */
package com.elvavia.hybridwebapp

import android.content.Context
import com.elvavia.hybridwebapp.tools.BonusListBehaviour
import com.elvavia.purchasemanager.FidjiStoreKit
import com.elvavia.purchasemanager.models.FidjiSetting
import java.net.URL

class AppSetting {
    companion object {

        private lateinit var appContext: Context

        private lateinit var dataSettings: DataSetting

        fun applySettings(appContext: Context, dataSettings: DataSetting) {
            // Keeps the application context rather than the caller's context, so a short-lived
            // context passed in is not held for the life of the process.
            this.appContext = appContext.applicationContext
            this.dataSettings = dataSettings

            // URL() throws MalformedURLException for an invalid phenixUrl, and then FidjiStoreKit
            // is never defined.
            val setting = FidjiSetting(dataSettings.appId, URL(dataSettings.phenixUrl), dataSettings.apiKey)
            FidjiStoreKit.define(this.appContext, setting)
        }

        /******* Shared Preferences ******/

        private const val PREF_FILE = "AppSettingsPreferences"

        private const val PREF_KEY_ALREADY_REQUESTED_NOTIFICATIONS = "ALREADY_REQUESTED_NOTIFICATIONS"
        /**
         * Each read or write opens the preferences file, and the setter's apply() saves in the
         * background.
         */
        var alreadyRequestedNotifications: Boolean
            get() = appContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_ALREADY_REQUESTED_NOTIFICATIONS, false)
            set(value) {
                appContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit()
                    .putBoolean(PREF_KEY_ALREADY_REQUESTED_NOTIFICATIONS, value).apply()
            }

        private const val PREF_KEY_CURRENT_VERSION = "CURRENT_VERSION"

        var BONUS_LIST_BEHAVIOUR_ON_PAGE = BonusListBehaviour.fullGoTo
        var BONUS_LIST_BEHAVIOUR_IN_ARTICLE = BonusListBehaviour.fullGoTo

        // APPSETTINGS
        val appId: Int
            get() = dataSettings.appId
        val apiKey: String
            get() = dataSettings.apiKey

        val phenixUrl: String
            get() = dataSettings.phenixUrl
        internal val angularUrl: String
            get() = dataSettings.angularUrl

        val pressDataAppId: Int?
            get() = dataSettings.pressDataAppId

        // SHARED PREFERENCE AppSetting
        internal val currentVersion: String?
            get() = appContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                .getString(PREF_KEY_CURRENT_VERSION, null)

        private fun setCurrentVersion(version: String) {
            appContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit()
                .putString(PREF_KEY_CURRENT_VERSION, version).apply()
        }

        fun extractWebsiteVersionFromUrl(url: String) {
            if (!url.contains(angularUrl)) {
                return
            }
            val regex = Regex("(\\d+)\\.(\\d+)\\.(\\d+)")
            // Strips angularUrl before matching, so digits inside the base URL itself are not
            // taken as the version.
            val matchResult = regex.find(url.replace(angularUrl, ""))

            if (matchResult != null) {
                setCurrentVersion(matchResult.groupValues[0])
            }
        }

        // OTHERS URLS
        fun websiteUrl(online: Boolean): String {
            return if (this.angularUrl.contains("192.168")) {
                this.angularUrl
            } else if (!online && this.currentVersion != null) {
                "${this.angularUrl}${this.currentVersion}/"
            } else {
                this.angularUrl
            }
        }

        fun serviceUrl(suffix: String = ""): String = "${this.phenixUrl}${this.appId}${suffix}"
    }


}
