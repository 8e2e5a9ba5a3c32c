// Stand-in for the maker's document downloader (com.elvavia.documentdownloader): this device's identifier.
package com.elvavia.documentdownloader

import android.content.Context
import androidx.preference.PreferenceManager
import java.util.UUID

object DocumentDownloader {
    private const val DEVICE_KEY = "UniqueLocalDeviceIdentifier"

    /** Made once and kept in the default SharedPreferences; a null context means the running application. */
    @JvmStatic
    @Synchronized
    fun deviceToken(context: Context?): String {
        val appContext = context ?: Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
        val preferences = PreferenceManager.getDefaultSharedPreferences(appContext)
        return preferences.getString(DEVICE_KEY, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(DEVICE_KEY, it).apply() }
    }
}
