/*
 * Application base class that initialises OneSignal at startup with the app id its subclass passes
 * in. It asks for notification permission on an IO coroutine. It then logs OneSignal in with a
 * device identifier from the default shared preferences, when one is stored. An exception in that
 * last step is printed and does not stop startup.
 */
package com.elvavia.hybridwebapp

import android.app.Application
import androidx.preference.PreferenceManager
import com.elvavia.documentdownloader.DocumentDownloader
import com.onesignal.OneSignal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class OneSignalApplication(private val oneSignalAppId: String) : Application() {

    override fun onCreate() {
        super.onCreate()

        initOneSignal()
    }

    // Initialize OneSignal
    private fun initOneSignal() {
        OneSignal.initWithContext(this, oneSignalAppId)
        // requestPermission suspends, so it runs in a coroutine. Passing false asks it not to fall
        // back to the system settings screen.
        CoroutineScope(Dispatchers.IO).launch {
            OneSignal.Notifications.requestPermission(false)
        }

        try{
            // Retrocompatibility : Get the deviceToken in Preference and do OneSignal.login with it
            DocumentDownloader.deviceToken(null)
            val sharedPref =
                PreferenceManager.getDefaultSharedPreferences(this);
            // When no identifier is stored, login is skipped.
            sharedPref.getString("UniqueLocalDeviceIdentifier", null)?.let {
                OneSignal.login(
                    it
                )
            }
        } catch(e : Exception){
            e.printStackTrace()
        }

    }
}
