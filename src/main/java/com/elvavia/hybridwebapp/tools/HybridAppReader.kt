/*
 * Opens a Document in ReaderActivity, remembers where to open it, and acts as that activity's
 * reader and bonus delegate until the reader exits. read() starts the activity and stores a target
 * page or entity id. The onActivity* hooks attach this object to the activity, and on resume they
 * jump to that target. Reader callbacks supply the title and file URI and route links. Page and
 * article changes reach nativeInterface.bonus only for a DLYDocument. goto() and getRootView() do
 * nothing until onActivityCreated has set readerActivity.
 */
package com.elvavia.hybridwebapp.tools

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.elvavia.datamanager.DLYDocument
import com.elvavia.datamanager.Document
import com.elvavia.hybridwebapp.webkit.HybridNativeInterface
import com.elvavia.pdfreader.ui.ReaderActivity
import com.elvavia.pdfreader.ui.delegate.ReaderBonusDelegate
import com.elvavia.pdfreader.ui.delegate.ReaderDelegate
import com.elvavia.pdfreader.ui.extension.gotoEntity
import com.elvavia.pdfreader.ui.extension.gotoPage
import java.lang.ref.WeakReference

open class HybridAppReader(private val nativeInterface: HybridNativeInterface) : ReaderDelegate, ReaderBonusDelegate {

    private var readerActivity: ReaderActivity? = null
    protected var currentDocument: Document? = null
    private var openAtPageOrEntity: Any? = null

    /**
     * Does nothing while a document is open. An entity id takes priority over a page, and a page
     * of 0 or less is ignored: read(doc, 5, "a1") stores "a1". The target is stored after
     * startActivity, which returns before the activity is created, so onActivityResumed sees it.
     */
    fun read(document: Document, pageNum: Int? = null, entityId: String? = null) {
        if(currentDocument == null)
        {
            try {
                currentDocument = document
                nativeInterface.updateReadingState(document, true)
                val intent = Intent(nativeInterface.context, ReaderActivity::class.java)
                // This flag is needed when the context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                nativeInterface.context.startActivity(intent)
                openAtPageOrEntity = null
                if (entityId != null) {
                    openAtPageOrEntity = entityId
                }
                else if(pageNum != null && pageNum > 0) {
                    openAtPageOrEntity = pageNum
                }
            } catch (e: Exception) {
                e.printStackTrace()
                currentDocument = null
                nativeInterface.updateReadingState(document, false)
            }
        }
    }

    fun goto(pageNum: Int) {
        readerActivity?.gotoPage(pageNum)
    }

    fun goto(xmlEntity: String) {
        readerActivity?.gotoEntity(xmlEntity)
    }

    /**
     * Returns the reader window's root view cast to ViewGroup. It falls back to a lookup through
     * the decor view, and returns null when no reader activity is attached.
     */
    fun getRootView(): ViewGroup? {
        readerActivity?.let {
            val rootView = it.findViewById<View>(android.R.id.content).getRootView()
            if(rootView != null) {
                return rootView as ViewGroup
            }
            else {
                val decorView = it.getWindow().getDecorView()
                val viewGroup = decorView.findViewById<View>(android.R.id.content).getRootView()
                if(viewGroup != null)
                {
                    return viewGroup as ViewGroup
                }
            }
        }
        return null
    }

    /*
    ReaderDelegate
     */
    override fun documentTitle(): String? {
        currentDocument?.let {
            // getJSONObject and getString throw if a key is missing. Publication "Mag" and issue
            // "12" give "Mag n°12".
            val metadata = it.toJson().getJSONObject("metadata")
            return "${metadata.getString("publication_title")} n°${metadata.getString("issue_title")}"
        }
        return null
    }

    override fun exitReader() {
        // Clearing currentDocument lets the next read() open a reader again, and clearing the
        // position lets the next document's first page or article reach the bonuses.
        currentDocument = null
        currentPages = null
        currentArticle = null
        readerActivity = null
        nativeInterface.bonus.getBonusControllers().forEach {
            it.release()
        }
    }

    override fun fileUrl(): Uri? {
        val url = currentDocument?.filePath
        url?.let {
            // Turns the file path into a file: URI string.
            return Uri.parse(it.toURI().toString())
        }

        return null
    }

    override fun handleUrl(): (String) -> Unit {
        return { url: String ->
            when {
                url.startsWith("mailto") -> {
                    nativeInterface.openExternalMailer(url)
                }
                url.startsWith("tel") -> {
                    nativeInterface.openExternalDial(url)
                }
                url.startsWith("video") -> {
                    val videoUrl = url.replace("video://", "https://")
                    nativeInterface.otherWebView("{\"url\":\"${videoUrl}\"}")
                }
                url.startsWith("modal") -> {
                    val modalUrl = url.replace("modal://", "https://")
                    nativeInterface.otherWebView("{\"url\":\"${modalUrl}\"}")
                }
                else -> {
                    nativeInterface.openExternalBrowser(url)
                }
            }
        }
    }

    override fun openReaderWithRxe(): Boolean {
        // True only when the stored target is an entity id.
        return openAtPageOrEntity is String
    }

    override fun onTipClicked(entityId: String, tip: String) {

    }

    /*
    ReaderBonusDelegate
     */
    override fun openBonuses(bonuses: ArrayList<Map<String, Any?>>, timeIntervalClosure: ((Long, Map<String, Any>) -> Unit)?) {
        val currentDocument = currentDocument
        if (currentDocument is DLYDocument) {
            nativeInterface.bonus.open(bonuses, currentDocument, timeIntervalClosure)
        }
        nativeInterface.bonus.getBonusControllers().forEach {
            // After opening, every bonus controller is marked as not closable.
            it.closable = false
        }
    }

    private var currentArticle: String? = null
    private var currentPages: List<Int>? = null

    override fun changePage(atPage: List<Int>, withChangeReadingMode: Boolean) {
        // A repeated page list such as [3, 4] is ignored. Clearing currentArticle lets a later
        // return to the same article fire again.
        if (atPage == currentPages) {
            return
        }

        currentPages = atPage
        currentArticle = null
        val currentDocument = currentDocument
        if (currentDocument is DLYDocument) {
            nativeInterface.bonus.changePage(atPage, withChangeReadingMode)
        }
    }

    override fun changeArticle(identifier: String, withChangeReadingMode: Boolean) {
        // Same duplicate rule as changePage, with the roles of article and pages swapped.
        if (identifier == currentArticle) {
            return
        }

        currentArticle = identifier
        currentPages = null
        val currentDocument = currentDocument
        if (currentDocument is DLYDocument) {
            nativeInterface.bonus.changeArticle(identifier, withChangeReadingMode)
        }
    }

    /*
    Activity LifeCycle
     */
    internal fun onActivityCreated(activity: ReaderActivity, savedInstanceState: Bundle?) {
        readerActivity = activity
        // The activity holds this object only through weak references.
        activity.setReaderDelegate(WeakReference(this))
        activity.setReaderBonusDelegate(WeakReference(this))
    }

    internal fun onActivityStarted(activity: ReaderActivity) {

    }

    internal fun onActivityResumed(activity: ReaderActivity) {
        activity.setSharedIsEnabled(false)
        // read() marked the document as reading before launch, and this resets that flag once the
        // reader is showing.
        currentDocument?.let { nativeInterface.updateReadingState(it, false) }
        // The target is not cleared here, so each resume navigates to it again.
        when (val openAtPageOrEntity = openAtPageOrEntity) {
            is String -> {
                goto(openAtPageOrEntity)
            }
            is Int -> {
                goto(openAtPageOrEntity)
            }
        }
    }

    internal fun onActivityPaused(activity: ReaderActivity) {

    }

    internal fun onActivityStopped(activity: ReaderActivity) {

    }

    internal fun onActivitySaveInstanceState(activity: ReaderActivity, outState: Bundle?) {

    }

    internal fun onActivityDestroyed(activity: ReaderActivity) {

    }
}
