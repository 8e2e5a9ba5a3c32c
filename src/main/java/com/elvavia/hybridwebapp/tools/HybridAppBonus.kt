/*
 * Acts as the bonus delegate for a reader. It caches a list of audio and open-link controllers,
 * opens bonuses in a background coroutine, and narrows what each controller shows when the reader
 * moves to a page or an article. A page or article change either filters by the current location
 * (delta behaviour) or shows everything, then sets each controller's position and re-adds its
 * remotes. Controllers call back into addRemoteToView, which stacks their remote views in the
 * reader's root view, and into clickAt, which may move the reader.
 */
package com.elvavia.hybridwebapp.tools

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.elvavia.bonuskit.BonusController
import com.elvavia.bonuskit.R
import com.elvavia.bonuskit.audio.AudioBonusController
import com.elvavia.bonuskit.delegate.BonusDelegate
import com.elvavia.bonuskit.link.OpenLinkController
import com.elvavia.datamanager.DLYDocument
import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.webkit.HybridNativeInterface
import java.lang.ref.WeakReference
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

open class HybridAppBonus(protected var nativeInterface: HybridNativeInterface): BonusDelegate {

    /**
     * Cached controllers. This is null until the first getBonusControllers call and again after
     * exit, so a fresh list is built next time.
     */
    protected var  _bonusControllers: List<BonusController>? = null
    /**
     * Counts the remote views stacked so far. It gives each new view its offset and negative id,
     * and is reset whenever remotes are removed or the controllers exit.
     */
    private var remoteCount = 0
    private var currentReaderMode = DisplayMode.undefine
    open var setting = BonusSetting(AppSetting.BONUS_LIST_BEHAVIOUR_ON_PAGE, AppSetting.BONUS_LIST_BEHAVIOUR_IN_ARTICLE)

    open fun getBonusControllers(): List<BonusController> {
        _bonusControllers?.let {
            return it
        }
        return listOf(
            AudioBonusController(),
            OpenLinkController()
        ).also {
            _bonusControllers = it
        }
    }

    open fun open(
            bonuses: ArrayList<Map<String, Any?>>,
            document: DLYDocument,
            timeIntervalClosure: ((Long, Map<String, Any>) -> Unit)?,
            displayBonusList: Boolean = false
    ) {
        if (bonuses.isEmpty()) {
            return
        }
        // Closes and releases the previous controllers. The cache is not cleared here, so the loop
        // below gives these same instances this object as delegate.
        _bonusControllers?.forEach {
            it.close()
            it.release()
        }
        for (bonusController in getBonusControllers()) {
            bonusController.setDelegate(WeakReference(this))
        }
        // The background open starts only when the current activity's assets are non-null;
        // otherwise nothing is opened.
        nativeInterface.currentActivity.assets?.let {
            GlobalScope.async {
                openBonusesInBackground(
                    document = document,
                    bonusController = this@HybridAppBonus,
                    bonuses = bonuses,
                    timeIntervalClosure = timeIntervalClosure,
                    displayBonusList = displayBonusList
                )

            }
        }
    }

    open fun changePage(atPage: List<Int>, withChangeReadingMode: Boolean) {
        currentReaderMode = DisplayMode.readerPage
        if (setting.displayBonusInPage == BonusListBehaviour.delta) {
            for (bonusController in getBonusControllers()) {
                bonusController.removeRemotes()
            }
            remoteCount = 0
            // keeps the bonuses shown on one of the current pages
            val filtering: (Map<String, Any>) -> Boolean = { bonus ->
                val pdfPages = bonus["pdfPages"] as? ArrayList<*> ?: arrayListOf<Any>()
                pdfPages.any { page -> page is Number && atPage.contains(page.toInt()) }
            }
            // For example, with atPage [3, 4], a bonus whose pdfPages is [4] passes, while one
            // with [5] or with no pdfPages list is hidden.
            for (bonusController in getBonusControllers()) {
                bonusController.filter(filtering)
            }
        } else {
            noFilter()
        }

        // UI update
        for (bonusController in getBonusControllers()) {
            // The first listed page becomes the position; an empty page list falls back to
            // position 0.
            if (atPage.isNotEmpty()) {
                bonusController.setCurrentPosition(atPage[0])
            } else {
                bonusController.setCurrentPosition(0)
            }
            bonusController.addRemotes()
        }
    }

    open fun changeArticle(identifier: String, withChangeReadingMode: Boolean) {
        currentReaderMode = DisplayMode.readerArticle
        if (setting.displayBonusInArticle == BonusListBehaviour.delta) {
            for (bonusController in getBonusControllers()) {
                bonusController.removeRemotes()
            }
            remoteCount = 0
            // keeps the bonuses bound to the current article
            val filtering: (Map<String, Any>) -> Boolean = { bonus ->
                (bonus["entityId"] as? String) == identifier
            }
            for (bonusController in getBonusControllers()) {
                bonusController.filter(filtering)
            }
        } else {
            noFilter()
        }
        // UI update
        for (bonusController in getBonusControllers()) {
            bonusController.setCurrentPosition(identifier)
            bonusController.addRemotes()
        }
    }

    private fun noFilter() {
        for (bonusController in getBonusControllers()) {
            bonusController.filter { true }
        }
    }

    /**
     * Runs on the UI thread. The counter wraps to 0 once it reaches the controller count, so a new
     * round starts at the top. The first view keeps its own margins, and a later view gets
     * topMargin counter × (remote height + margin). If the height were 40 px and the margin 8 px,
     * counter 2 would give 96 px.
     */
    override fun addRemoteToView(view: View) {
        nativeInterface.currentActivity.runOnUiThread {
            if (remoteCount >= getBonusControllers().size) {
                remoteCount = 0
            }
            val containerView: ViewGroup? = nativeInterface.reader.getRootView()
            // Detaches the view from any earlier parent, since adding a view that still has a
            // parent throws.
            view.parent?.let {
                (it as ViewGroup).removeView(view)
            }
            if (containerView != null) {
                containerView.addView(view, containerView.childCount)
                if (remoteCount > 0) {
                    if (view.layoutParams is FrameLayout.LayoutParams) {
                        val height = nativeInterface.context.resources.getDimensionPixelSize(R.dimen.remote_height)
                        val margin = nativeInterface.context.resources.getDimensionPixelOffset(com.elvavia.hybridwebapp.R.dimen.bonusRemoteMargin)
                        (view.layoutParams as FrameLayout.LayoutParams).topMargin = remoteCount * (height + margin)
                    } else {
                        Log.e("HybridAppBonus","Bonus button container is not FrameLayout. HybridAppBonus.addRemoteToView() must be changed accordingly")
                    }
                }

                // Ids run -1, -2, … in insertion order, and the counter advances only when a
                // container was found.
                view.id = -++remoteCount
            }
                }
            }

    /**
     * Jumps only when the behaviour for the current mode is fullGoTo: in article mode to the
     * bonus's entityId, in page mode to its first pdfPages entry. Before any page or article
     * change the mode is undefine, so clicks do nothing.
     */
    override fun clickAt(bonus: Map<String, Any>) {
        when (currentReaderMode) {
            DisplayMode.readerArticle -> if (setting.displayBonusInArticle == BonusListBehaviour.fullGoTo) {
                val entityId = bonus["entityId"] as? String
                if (entityId != null) {
                    nativeInterface.reader.goto(xmlEntity = entityId)
                }
            }
            DisplayMode.readerPage -> {
                if (setting.displayBonusInPage == BonusListBehaviour.fullGoTo) {
                    var pdfPages = bonus["pdfPages"] as? ArrayList<Any?>
                    pdfPages = pdfPages ?: arrayListOf()
                    if (pdfPages.isNotEmpty()) {
                        nativeInterface.reader.goto(pageNum = (pdfPages[0] as Number).toInt())
                    }
                }
            }
            else -> {}
        }
    }

    override fun playingChange() {
    }

    override fun context(): Context {
        return nativeInterface.context
    }

    override fun current(info: Map<String, Any>) {
    }

    /**
     * Resetting the cache makes the next open or change build new controller instances.
     */
    override fun exit(controller: BonusController?) {
        _bonusControllers = null
        remoteCount = 0
    }

    /**
     * Closes the controllers without releasing them or clearing the cache.
     */
    fun close() {
        _bonusControllers?.forEach {
            it.close()
        }
    }
}
