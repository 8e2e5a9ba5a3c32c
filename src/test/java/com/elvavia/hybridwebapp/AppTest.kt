/*
 * Base for the Robolectric tests. Before each test it starts an HTTP server on a free localhost
 * port and points the app's settings at it, with the site under /site/ and the service under
 * /api/. Tests register routes with serve, hold or cut, launch the main activity, drive its
 * JavaScript bridge through bridge, and read what the WebView was given through its shadow. lastJs
 * idles the main looper first, so posted evaluations are seen. lastJsParam cuts out the
 * single-quoted argument of componentFn and turns each backslash escape into the escaped
 * character.
 */
package com.elvavia.hybridwebapp

import android.os.Looper
import android.webkit.WebView
import com.elvavia.datamanager.Document
import com.elvavia.hybridwebapp.activity.HybridActivity
import com.elvavia.hybridwebapp.webkit.HybridJSInterface
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** Site and service served on localhost; the app pointed at them as the settings screen does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private lateinit var server: HttpServer
    /**
     * Released in stopServer so that handlers parked by hold stop waiting; otherwise each one
     * waits at most 5 seconds.
     */
    private val held = CountDownLatch(1)
    /**
     * Maps a path to its status and body, written by the test thread and read by handler threads;
     * the statuses -1 and -2 select the hold and cut behaviours.
     */
    private val routes = ConcurrentHashMap<String, Pair<Int, ByteArray>>()
    /**
     * Holds every request URI with its query, for example
     * /api/1003/store/12?document=run1&mode=ANONYMOUS, appended from handler threads.
     */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    lateinit var controller: ActivityController<HybridActivity>
    val activity: HybridActivity get() = controller.get()
    val app get() = RuntimeEnvironment.getApplication()

    fun url(path: String) = "http://localhost:${server.address.port}$path"

    fun serve(path: String, body: String = "ok", status: Int = 200) {
        routes[path] = status to body.toByteArray()
    }

    /** The document at path sends 10 of its 100 bytes, then waits until the test ends. */
    fun hold(path: String) {
        routes[path] = -1 to ByteArray(0)
    }

    /** The file at path sends 10 bytes, then its connection is dropped. */
    fun cut(path: String) {
        routes[path] = -2 to ByteArray(0)
    }

    /**
     * Makes the site root and the info service answer 200; any path without a route gets 404.
     */
    fun online() {
        serve("/site/")
        serve("/api/1003/info")
    }

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.toString()
            // Routes match on the path alone, so the query strings of download requests don't
            // affect which route answers.
            val (status, body) = routes[exchange.requestURI.path] ?: (404 to ByteArray(0))
            if (status == -1) {
                // Announces 100 bytes but sends only 10, so the client sees a transfer in progress
                // that can't finish.
                exchange.sendResponseHeaders(200, 100)
                exchange.responseBody.apply { write(ByteArray(10)); flush() }
                held.await(5, TimeUnit.SECONDS)
                return@createContext exchange.close()
            }
            if (status == -2) {
                // A length of 0 selects chunked encoding, and throwing out of the handler ends the
                // exchange after 10 bytes without the closing chunk.
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.apply { write(ByteArray(10)); flush() }
                throw java.io.IOException("cut")
            }
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // A thread pool lets a held request stay parked while other requests are still answered.
        server.executor = Executors.newCachedThreadPool()
        server.start()
        Document.documentsFolderRootPath = null
        AppSetting.applySettings(app, object : DataSetting {
            override val appId = 1003
            override val apiKey = "KEY"
            override val phenixUrl = url("/api/")
            override val angularUrl = url("/site/")
            override val pressDataAppId: Int? = null
        })
    }

    @After
    fun stopServer() {
        // Tests that never launch leave controller unset. The activity is torn down first, then
        // held handlers are released and the server stops with no delay.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        held.countDown()
        server.stop(0)
    }

    /** Creates and resumes the launcher activity, then waits for its site check. */
    fun launch(): HybridActivity {
        controller = Robolectric.buildActivity(HybridActivity::class.java).setup()
        // The site check ends by loading either the site or the bundled offline page, so any
        // loaded URL means it is done.
        until { web.lastLoadedUrl != null }
        // Drops the intents started during launch, so later assertions see only the ones they
        // caused.
        shadowOf(app).clearNextStartedActivities()
        return activity
    }

    val web: ShadowWebView get() = shadowOf(activity.findViewById<WebView>(R.id.webView))
    val bridge get() = web.getJavascriptInterface("Android") as HybridJSInterface

    /** The JavaScript last sent to the page, once the posted call ran. */
    val lastJs: String get() = idle().let { web.lastEvaluatedJavascript.orEmpty() }

    /** The parameter of the last JavaScript call, as the page receives it from the string literal. */
    val lastJsParam: String get() = lastJs.substringAfter("componentFn('").substringBeforeLast("');")
        .replace(Regex("""\\(.)"""), "$1")

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 seconds in all, and drains the main looper
     * before each check so callbacks posted from background threads get to run.
     */
    fun until(condition: () -> Boolean) {
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not met in time")
    }
}
