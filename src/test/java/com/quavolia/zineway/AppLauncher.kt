/*
 * Starts the activity that the package manager names as the launcher, as the manifest declares it,
 * then runs the main looper until the WebView with id webView has loaded a URL, and prints that
 * URL.
 */
package com.quavolia.zineway

import android.app.Activity
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android does (`mvn test -Dtest=AppLauncher`) and prints what its WebView loaded. */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        val webView = shadowOf(activity.findViewById<android.webkit.WebView>(com.elvavia.hybridwebapp.R.id.webView))
        // Each pass sleeps 20 ms and then runs the tasks posted to the main looper, so that the
        // page load can take place.
        while (webView.lastLoadedUrl == null) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("Loaded: ${webView.lastLoadedUrl}")
    }
}
