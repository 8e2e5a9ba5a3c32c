/*
 * Checks in the background whether the website URL and the service "/info" URL both answer HTTP
 * 200, then passes the combined result to the callback on the main thread. Because of the
 * short-circuiting &&, the service probe is skipped when the website probe fails.
 */
package com.elvavia.hybridwebapp.task

import android.os.AsyncTask
import android.util.Log
import com.elvavia.hybridwebapp.AppSetting
import java.net.HttpURLConnection
import java.net.URL

class HybridAccesssCheckTask(private val callback: InternetAccessCallback) : AsyncTask<Void, Void, Boolean>() {
    override fun doInBackground(vararg params: Void?): Boolean {
        return testAngularWebsite() && testFidjiService()
    }

    override fun onPostExecute(isOnline: Boolean) {
        super.onPostExecute(isOnline)
        callback.onInternetAccessChecked(isOnline)
    }

    internal fun testAngularWebsite() : Boolean {
        return testURL(AppSetting.websiteUrl(true))
    }

    internal fun testFidjiService() : Boolean {
        return testURL(AppSetting.serviceUrl("/info"))
    }

    /**
     * Only a 200 response gives true. Another status code, an exception from connecting or reading
     * the code, or a connect or read taking over one second gives false. The connection is
     * disconnected either way.
     */
    private fun testURL(urlString : String) : Boolean {
        val test = URL(urlString)
        val connection: HttpURLConnection = test.openConnection() as HttpURLConnection
        connection.useCaches = false
        connection.defaultUseCaches = false
        connection.connectTimeout = 1000
        connection.readTimeout = 1000
        connection.requestMethod = "GET"
        try {
            connection.connect()
            Log.d("test url " + test, connection.responseCode.toString())
            if(connection.responseCode == 200) {
                return true
            }
        }
        catch (e:Exception) {
            e.printStackTrace()
        }
        finally {
            connection.disconnect()
        }
        return false
    }
}
