/*
 * Tests the reader that the main activity opens for a stored document, and the bonuses laid over
 * its pages. A document is written straight to its file path, holding either a PDF header or the
 * bonus JSON. read starts the reader activity, which the test rebuilds from the started intent and
 * inspects through the text of its first view and the buttons added to its window. The bonus
 * behaviours are static settings and are reset after each test.
 */
package com.elvavia.hybridwebapp

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.elvavia.bonuskit.BonusController
import com.elvavia.datamanager.DLYDocument
import com.elvavia.datamanager.dlyDocumentWith
import com.elvavia.hybridwebapp.activity.OtherWebActivity
import com.elvavia.hybridwebapp.tools.BonusListBehaviour
import com.elvavia.pdfreader.ui.ReaderActivity
import com.elvavia.pdfreader.ui.extension.gotoEntity
import com.elvavia.pdfreader.ui.extension.gotoPage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class ReaderTest : AppTest() {
    /**
     * Three bonuses: a link on page 2 in article a1, and an audio and a link on page 5 in article
     * a2.
     */
    private val bonuses = """{"bonuses": [
        {"type": "link", "url": "https://link.example/one", "pdfPages": [2], "entityId": "a1"},
        {"type": "audio", "url": "https://audio.example/s.mp3", "pdfPages": [5], "entityId": "a2"},
        {"type": "link", "url": "https://link.example/two", "pdfPages": [5], "entityId": "a2"}]}"""

    private fun document(id: String, content: String = "%PDF"): DLYDocument {
        launch()
        return stored(id, content)
    }

    private fun stored(id: String, content: String): DLYDocument {
        // Writes the content at the document's path after creating its folder, so the document is
        // on disk without any download.
        val doc = dlyDocumentWith(JSONObject("{\"issue_id\": \"$id\", \"publication_title\": \"Mag\", \"issue_title\": \"12\"}"), true)!!
        doc.filePath.apply { parentFile!!.mkdirs() }.writeText(content)
        return doc
    }

    private fun openReader(): ReaderActivity {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().get()
    }

    /**
     * The first view of the reader's layout shows the title and position, for example Mag n°12
     * then page 3 or article a1.
     */
    private fun ReaderActivity.text() = (findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
        .getChildAt(0).let { (it as TextView).text.toString() }

    /**
     * Bonus remotes are buttons placed directly on the window's decor view.
     */
    private fun ReaderActivity.remotes(): List<View> = (window.decorView as ViewGroup).let { root ->
        (0 until root.childCount).map { root.getChildAt(it) }.filter { it is android.widget.Button }
    }

    private fun bonusesOpened(): List<BonusController> {
        // Bonuses reach the controllers in a task posted to the main thread, so this waits until
        // one of them shows something.
        until { activity.bonus.getBonusControllers().any { it.shown.isNotEmpty() } }
        return activity.bonus.getBonusControllers()
    }

    @After
    fun resetBehaviour() {
        AppSetting.BONUS_LIST_BEHAVIOUR_ON_PAGE = BonusListBehaviour.fullGoTo
        AppSetting.BONUS_LIST_BEHAVIOUR_IN_ARTICLE = BonusListBehaviour.fullGoTo
    }

    @Test
    fun readOpensTheReaderOnceAtThePageUntilItExits() {
        val doc = document("read1")
        activity.reader.read(doc, pageNum = 3)
        // The page hears state 1.5 when reading is requested, and 2 once the reader is up.
        assertEquals(1.5, JSONObject(lastJsParam).getDouble("state"), 0.0)
        val reader = openReader()
        assertEquals(2.0, JSONObject(lastJsParam).getDouble("state"), 0.0)
        assertEquals("Mag n°12\npage 3", reader.text())
        activity.reader.read(doc, entityId = "a1")
        // While the reader is open, a second read starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)
        reader.finish()
        // When both a page and an entity are given, the entity decides where the reader opens.
        activity.reader.read(doc, pageNum = 4, entityId = "a1")
        assertEquals("Mag n°12\narticle a1", openReader().text())
    }

    @Test
    fun readerDelegateGivesTitleFileAndRoutesLinks() {
        val doc = document("deleg1")
        activity.reader.read(doc)
        assertEquals("Mag n°12", activity.reader.documentTitle())
        assertEquals(doc.filePath.path, activity.reader.fileUrl()!!.path)
        val handle = activity.reader.handleUrl()
        handle("mailto:desk@zineway.example")
        handle("tel:0102")
        handle("video://tube.example/v")
        handle("modal://zineway.example/m")
        handle("https://news.example/")
        // nextStartedActivity pops the newest intent, so the sequence is reversed to oldest first
        // and the reader's own intent is dropped.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed().drop(1)
        assertEquals(listOf(Intent.ACTION_SEND, Intent.ACTION_VIEW, null, null, Intent.ACTION_VIEW), started.map { it.action })
        assertEquals("https://tube.example/v", started[2].getStringExtra("URL_TO_LOAD"))
        assertEquals(OtherWebActivity::class.java.name, started[3].component!!.className)
        assertEquals("https://zineway.example/m", started[3].getStringExtra("URL_TO_LOAD"))
        assertEquals("https://news.example/", started[4].dataString)
    }

    @Test
    fun deltaModeKeepsOnlyTheBonusesShownAndStacksTheirRemotes() {
        AppSetting.BONUS_LIST_BEHAVIOUR_ON_PAGE = BonusListBehaviour.delta
        AppSetting.BONUS_LIST_BEHAVIOUR_IN_ARTICLE = BonusListBehaviour.delta
        val doc = document("delta1", bonuses)
        activity.reader.read(doc)
        val reader = openReader()
        bonusesOpened()
        reader.gotoPage(2)
        idle()
        // On page 2, delta keeps one remote, for its single bonus.
        assertEquals(listOf(-1), reader.remotes().map { it.id })
        reader.gotoPage(5)
        idle()
        val remotes = reader.remotes()
        assertEquals(listOf(-1, -2), remotes.map { it.id })
        val resources = reader.resources
        // The second remote is stacked below the first: its top margin is one remote height plus
        // the bonus remote margin.
        assertEquals(resources.getDimensionPixelSize(com.elvavia.bonuskit.R.dimen.remote_height) +
            resources.getDimensionPixelOffset(R.dimen.bonusRemoteMargin),
            (remotes[1].layoutParams as FrameLayout.LayoutParams).topMargin)

        activity.bonus.getBonusControllers().forEach { it.removeRemotes() }
        // Once the remotes are removed, this changePage call with false brings none back, while
        // going to entity a1 brings one.
        activity.reader.changePage(listOf(5), false)
        idle()
        assertTrue(reader.remotes().isEmpty())
        reader.gotoEntity("a1")
        idle()
        assertEquals(1, reader.remotes().size)

        reader.gotoPage(5)
        reader.finish()
        // The next reader, for another document on page 5, shows both remotes again.
        activity.reader.read(stored("delta2", bonuses))
        val next = openReader()
        bonusesOpened()
        next.gotoPage(5)
        idle()
        assertEquals(2, next.remotes().size)
    }

    @Test
    fun fullGoToKeepsEveryBonusAndATapGoesToIt() {
        val doc = document("full1", bonuses)
        activity.reader.read(doc)
        val reader = openReader()
        val controllers = bonusesOpened()
        reader.gotoPage(1)
        idle()
        // fullGoTo keeps every bonus, so page 1, which has none, still shows two remotes.
        assertEquals(2, reader.remotes().size)
        // All three bonuses are kept: one controller shows two, the other one.
        assertEquals(listOf(2, 1), controllers.map { it.shown.size }.reversed())
        // Registers the audio so that the shadow media player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("https://audio.example/s.mp3")), ShadowMediaPlayer.MediaInfo(1000, 0))
        reader.remotes().first { (it as TextView).text == "audio" }.performClick()
        idle()
        assertEquals("Mag n°12\npage 5", reader.text())
        reader.gotoEntity("a9")
        // Tapping the link remote goes to the first link's article, a1, and opens its URL.
        reader.remotes().first { (it as TextView).text == "link" }.performClick()
        idle()
        assertEquals("Mag n°12\narticle a1", reader.text())
        assertEquals("https://link.example/one", shadowOf(app).nextStartedActivity.dataString)

        // Exiting replaces the controller list with a new one.
        activity.bonus.exit(null)
        assertNotSame(controllers, activity.bonus.getBonusControllers())
    }
}
