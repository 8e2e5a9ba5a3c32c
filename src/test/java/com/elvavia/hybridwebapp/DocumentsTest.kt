/*
 * Drives the document library through the JavaScript bridge against the local server. It covers
 * catalog pushes to the page, downloads under an authenticated or anonymous token, cancellation,
 * deletion, failure and device information. A download reads the cover at cover_url plus
 * /cover-medium.jpg, and reads the file from the store path named by the token's store id, 12.
 * Progress is checked on both sides: the document's statusValue and readability, and the state
 * each issue carries in the last library catalog call (0 not downloaded, 2 readable, -1 failed).
 */
package com.elvavia.hybridwebapp

import com.elvavia.datamanager.DLYDocument
import com.elvavia.documentdownloader.DocumentDownloader
import com.elvavia.hybridwebapp.extend.get
import com.elvavia.hybridwebapp.extend.streamCover
import com.elvavia.pdfreader.ui.ReaderActivity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class DocumentsTest : AppTest() {
    private fun docJson(id: String) =
        "{\"issue_id\": \"$id\", \"publication_title\": \"Mag\", \"issue_title\": \"12\", \"cover_url\": \"${url("/covers/$id")}\"}"

    /**
     * get returns null when the JSON holds several issues, hence the !!.
     */
    private fun document(id: String): DLYDocument = activity.catalogMgr.get(JSONObject(docJson(id)))!!

    /** Serves the document's cover and asks for its main action, as a first tap on it does. */
    private fun download(id: String): DLYDocument {
        // The cover is fetched within the action call, so it has to be served first; a cut cover
        // makes the call throw.
        serve("/covers/$id/cover-medium.jpg", "jpeg")
        bridge.documentMainAction(docJson(id))
        return document(id)
    }

    /**
     * Store id 12 sends downloads to /api/1003/store/12, and the authentication flag picks
     * mode=SYNCHRONIZED or mode=ANONYMOUS in the query.
     */
    private fun signIn(authenticated: Boolean) = bridge.tokenChange(
        "{\"token\": \"T\", \"isAuthentified\": $authenticated, \"storeSelected\": {\"id\": 12, \"label\": \"Main\"}}")

    private fun libraryState(id: String): Double {
        val catalog = JSONArray(lastJsParam)
        // first throws when the issue is absent; untilPageHears absorbs that with runCatching.
        return (0 until catalog.length()).map { catalog.getJSONObject(it) }.first { it.getString("issue_id") == id }.getDouble("state")
    }

    /** Waits until the page has heard the document's final state: a download's last library catalog call. */
    private fun untilPageHears(id: String, state: Double) =
        until { lastJs.startsWith("window.libraryCatalog.zone.run") && runCatching { libraryState(id) }.getOrNull() == state }

    /** Downloads the document to its end, until the page has heard that it is readable. */
    private fun downloaded(id: String, content: String): DLYDocument {
        serve("/api/1003/store/12", content)
        val doc = download(id)
        // Readability is awaited first, then the catalog call that announces state 2.
        until { doc.checkReadable() }
        untilPageHears(id, 2.0)
        return doc
    }

    @Test
    fun libraryIsSentAndResentOnEveryCatalogChange() {
        launch()
        document("lib1")
        bridge.libraryIssues()
        assertTrue(lastJs.startsWith("window.libraryCatalog.zone.run"))
        assertEquals(0.0, libraryState("lib1"), 0.0)
        // Creating a document resends the catalog without any bridge call.
        document("lib2")
        assertEquals(0.0, libraryState("lib2"), 0.0)
        // Quotes in a title have to survive the escaping of the JavaScript string literal.
        activity.catalogMgr.get(JSONObject("""{"issue_id": "lib3", "issue_title": "a \"b\""}"""))
        assertEquals(0.0, libraryState("lib3"), 0.0)
    }

    @Test
    fun mainActionDownloadsWithTheTokenThenOpensTheReader() {
        launch()
        signIn(authenticated = true)
        val doc = downloaded("main1", "{\"bonuses\": []}")
        assertTrue(requests.contains("/api/1003/store/12?document=main1&mode=SYNCHRONIZED"))
        assertEquals("jpeg", File(doc.filePath.parent, "main1.jpg").readText())
        assertEquals(2.0, libraryState("main1"), 0.0)

        bridge.documentMainAction(docJson("main1"))
        // A main action on a readable document opens the reader instead of downloading.
        assertEquals(ReaderActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Two issues in issues_data resolve to no document, so nothing starts.
        bridge.documentMainAction("{\"issues_data\": [${docJson("main1")}, ${docJson("main2")}]}")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aCoverCutShortIsFetchedAgain() {
        launch()
        signIn(authenticated = true)
        cut("/covers/cut1/cover-medium.jpg")
        assertTrue(runCatching { bridge.documentMainAction(docJson("cut1")) }.isFailure)
        val doc = document("cut1")
        // The cut cover is not kept: streaming it fails, then succeeds once the route serves it.
        assertTrue(runCatching { doc.streamCover() }.isFailure)
        serve("/covers/cut1/cover-medium.jpg", "jpeg")
        assertEquals("jpeg", doc.streamCover().reader().use { it.readText() })
    }

    @Test
    fun mainActionCancelsARunningDownload() {
        launch()
        signIn(authenticated = false)
        hold("/api/1003/store/12")
        val doc = download("run1")
        // The status rises above 0 once the first 10 of the 100 bytes have arrived.
        until { doc.statusValue > 0f }
        assertTrue(requests.contains("/api/1003/store/12?document=run1&mode=ANONYMOUS"))
        assertTrue(doc in activity.catalogMgr.inDownloading)
        // A main action on a downloading document cancels it.
        bridge.documentMainAction(docJson("run1"))
        assertFalse(doc in activity.catalogMgr.inDownloading)
        assertNull(doc.downloader)
        assertEquals(0f, doc.statusValue)
    }

    @Test
    fun secondActionDeletesADownloadedDocumentAndCancelsARunningOne() {
        launch()
        signIn(authenticated = true)
        val doc = downloaded("del1", "pdf")
        bridge.documentSecondAction(docJson("del1"))
        // The second action removes both the file and its catalog metadata.
        assertFalse(doc.filePath.exists())
        assertFalse(activity.catalogMgr.getAlllMetadata().toString().contains("del1"))

        hold("/api/1003/store/12")
        val running = download("del2")
        until { running.statusValue > 0f }
        bridge.documentSecondAction(docJson("del2"))
        assertNull(running.downloader)
    }

    @Test
    fun failedDownloadReachesStateMinusOneAndToasts() {
        launch()
        signIn(authenticated = true)
        // The store path has no route, so the download gets a 404 and fails.
        val doc = download("fail1")
        until { doc.statusValue == -1f }
        untilPageHears("fail1", -1.0)
        assertFalse(doc.checkReadable())
        bridge.updateDownloadState(doc)
        assertTrue(lastJs.startsWith("window.updateDownloadState.zone.run"))
        assertEquals(-1.0, JSONObject(lastJsParam).getDouble("state"), 0.0)
        assertEquals(activity.getString(R.string.downloadFailed), ShadowToast.getLatestToast().view!!
            .findViewById<android.widget.TextView>(R.id.text).text)
    }

    @Test
    fun deviceInformationIsSentAndMarksTheAppCached() {
        launch()
        bridge.defineDeviceToken()
        val info = JSONObject(lastJsParam)
        assertEquals(DocumentDownloader.deviceToken(null), info.getString("device_token"))
        assertEquals(1003, info.getInt("app_id"))
        assertEquals(url("/api/"), info.getString("api_url"))
        // Built from BuildConfig as the name followed by the code in parentheses, so 1.0 and 1
        // give 1.0 (1).
        assertEquals("1.0 (1)", info.getString("app_version"))
        assertTrue(activity.appInCache)
    }

    @Test
    fun catalogGetMergesASingleIssueAndRefusesSeveral() {
        launch()
        val catalog = activity.catalogMgr
        assertEquals("plain1", catalog.get(JSONObject("{\"issue_id\": \"plain1\"}"))!!.uniqueId)
        // A single issue in issues_data is merged with the outer keys: uniqueId comes from the
        // inner issue, puc from the outer object, and issues_data is dropped.
        val merged = catalog.get(JSONObject("{\"puc\": 3, \"issues_data\": [{\"issue_id\": \"one1\", \"issue_title\": \"5\"}]}"))!!
        assertEquals("one1", merged.uniqueId)
        assertEquals(3, merged.metadata!!.getInt("puc"))
        assertFalse(merged.metadata!!.has("issues_data"))
        assertNull(catalog.get(JSONObject("{\"issues_data\": [{\"issue_id\": \"a\"}, {\"issue_id\": \"b\"}]}")))
    }
}
