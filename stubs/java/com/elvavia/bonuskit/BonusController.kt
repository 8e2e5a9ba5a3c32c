// Stand-in for the maker's bonus kit (com.elvavia.bonuskit): keeps the bonuses of one kind ("type") and shows
// one remote button for those left after filter(); a tap tells the delegate and does the kind's own work.
package com.elvavia.bonuskit

import android.content.Context
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.elvavia.bonuskit.delegate.BonusDelegate
import com.elvavia.datamanager.DLYDocument
import java.lang.ref.WeakReference

abstract class BonusController(private val type: String) {
    var closable = true
    private var delegate: WeakReference<BonusDelegate>? = null
    private var bonuses: List<Map<String, Any>> = emptyList()
    /** The bonuses left after the last filter(). */
    var shown: List<Map<String, Any>> = emptyList()
        private set
    private var position: Any? = null
    private var remote: Button? = null

    /** Does the kind's own work for a tapped bonus. */
    protected abstract fun perform(bonus: Map<String, Any>, context: Context)

    fun setDelegate(delegate: WeakReference<BonusDelegate>) {
        this.delegate = delegate
    }

    @Suppress("UNCHECKED_CAST")
    fun open(bonuses: List<Map<String, Any?>>, document: DLYDocument, timeIntervalClosure: ((Long, Map<String, Any>) -> Unit)?, displayBonusList: Boolean) {
        this.bonuses = bonuses.filter { it["type"] == type } as List<Map<String, Any>>
        shown = this.bonuses
    }

    fun filter(predicate: (Map<String, Any>) -> Boolean) {
        shown = bonuses.filter(predicate)
    }

    fun setCurrentPosition(page: Int) {
        position = page
    }

    fun setCurrentPosition(entityId: String) {
        position = entityId
    }

    /** Hands this controller's remote to the delegate when bonuses are left. */
    fun addRemotes() {
        val delegate = delegate?.get() ?: return
        if (shown.isEmpty()) return
        val context = delegate.context()
        val button = remote ?: Button(context).also { remote = it }
        button.text = type
        button.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, context.resources.getDimensionPixelSize(R.dimen.remote_height))
        button.setOnClickListener {
            val bonus = shown.firstOrNull { atPosition(it) } ?: shown.first()
            delegate.clickAt(bonus)
            perform(bonus, context)
        }
        delegate.addRemoteToView(button)
    }

    private fun atPosition(bonus: Map<String, Any>): Boolean = when (val at = position) {
        is Int -> (bonus["pdfPages"] as? List<*>)?.any { it is Number && it.toInt() == at } == true
        else -> bonus["entityId"] == at
    }

    fun removeRemotes() {
        remote?.let { (it.parent as? ViewGroup)?.removeView(it) }
    }

    open fun close() {
        removeRemotes()
    }

    open fun release() {
        close()
        bonuses = emptyList()
        shown = emptyList()
        remote = null
    }
}
