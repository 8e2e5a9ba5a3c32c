/*
 * Concrete Application that supplies the DataSetting values: fixed ids and key, plus URLs read
 * from string resources. It passes itself to AppSetting once OneSignal is set up. On the first
 * launch it deletes everything under the app's data directory, once only, and records this with a
 * flag in the "RETROCOMPATIBILITY" preferences.
 */
package com.quavolia.zineway

import android.content.Context
import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.DataSetting
import com.elvavia.hybridwebapp.OneSignalApplication
import java.io.File

class ZinewayApplication : OneSignalApplication("ONESIGNAL_APP_ID"), DataSetting {

    override val appId: Int = 1003
    override val apiKey: String = "API_KEY"
    override val pressDataAppId: Int? = 36
    /**
     * Both URL getters read the string resource on every access.
     */
    override val angularUrl: String
        get() = getString(R.string.websiteUrl)
    override val phenixUrl: String
        get() = getString(R.string.phenixUrl)

    override fun onCreate() {
        // Runs before super.onCreate(), so the data directory is wiped before OneSignal initialises
        // and stores its state there, and before settings are applied.
        removeOldFiles()

        super.onCreate()

        // Called after super.onCreate(), so OneSignal is already initialised when AppSetting
        // configures FidjiStoreKit.
        AppSetting.applySettings(this, this)
    }

    private fun removeOldFiles() {
        val sharedPref = getSharedPreferences(
            "RETROCOMPATIBILITY",
            Context.MODE_PRIVATE
        )

        // A missing flag reads as false, so the wipe runs exactly when the flag has never been
        // saved.
        if (sharedPref.getBoolean("oldFilesRemoved", false) == false) {
            deleteContent(File(applicationInfo.dataDir))

            val editor = sharedPref.edit()
            editor.putBoolean("oldFilesRemoved", true)
            editor.apply()
        }
    }

    /**
     * Recurses into a directory before deleting it, because File.delete only removes empty
     * directories.
     */
    private fun deleteContent(folder : File) {
        val files = folder.listFiles();
        for (file in files) {
            if (file.isDirectory) {
                deleteContent(file)
            }
            file.delete()
        }
    }
}
