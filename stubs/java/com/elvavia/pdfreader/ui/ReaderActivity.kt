// Stand-in for the maker's PDF reader (com.elvavia.pdfreader), a renderer that can't be had: it renders nothing,
// shows the document's title and position, and hands the bonuses its file lists ({"bonuses": [...]}) to the host.
package com.elvavia.pdfreader.ui

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import com.elvavia.pdfreader.ui.delegate.ReaderBonusDelegate
import com.elvavia.pdfreader.ui.delegate.ReaderDelegate
import java.io.File
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class ReaderActivity : Activity() {
    private var readerDelegate: WeakReference<ReaderDelegate>? = null
    internal var bonusDelegate: WeakReference<ReaderBonusDelegate>? = null
        private set
    private var sharedIsEnabled = true
    private lateinit var label: TextView
    private var title = ""

    fun setReaderDelegate(delegate: WeakReference<ReaderDelegate>) {
        readerDelegate = delegate
    }

    fun setReaderBonusDelegate(delegate: WeakReference<ReaderBonusDelegate>) {
        bonusDelegate = delegate
    }

    fun setSharedIsEnabled(enabled: Boolean) {
        sharedIsEnabled = enabled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The host's lifecycle callback hands the delegates in during super.onCreate.
        super.onCreate(savedInstanceState)
        label = TextView(this)
        setContentView(FrameLayout(this).apply { addView(label) })
        title = readerDelegate?.get()?.documentTitle().orEmpty()
        showPosition("page 1")
        val bonuses = readerDelegate?.get()?.fileUrl()?.path?.let { bonusesOf(File(it)) } ?: return
        if (bonuses.isNotEmpty()) bonusDelegate?.get()?.openBonuses(bonuses, null)
    }

    internal fun showPosition(position: String) {
        label.text = "$title\n$position"
    }

    override fun finish() {
        super.finish()
        readerDelegate?.get()?.exitReader()
    }

    private fun bonusesOf(file: File): ArrayList<Map<String, Any?>> {
        val list = try {
            JSONObject(file.readText()).optJSONArray("bonuses") ?: JSONArray()
        } catch (e: JSONException) {
            JSONArray()
        }
        return ArrayList((0 until list.length()).map { toMap(list.getJSONObject(it)) })
    }

    private fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { key -> json.get(key).let { if (it is JSONArray) toList(it) else it } }

    private fun toList(json: JSONArray): ArrayList<Any?> = ArrayList((0 until json.length()).map { json.get(it) })
}
