// Stand-in for the maker's document library (com.elvavia.datamanager): the app's catalog of documents.
package com.elvavia.datamanager

import android.content.Context
import java.util.Collections
import java.util.Observable
import org.json.JSONArray
import org.json.JSONObject

/** Notifies its observers, with the document, on every change: added, progress, finished, failed, cancelled, deleted. */
class CatalogManager private constructor() : Observable() {
    private val documents = LinkedHashMap<String, DLYDocument>()

    /** The documents whose download runs. */
    val inDownloading: MutableSet<DLYDocument> = Collections.synchronizedSet(LinkedHashSet())

    internal fun document(json: JSONObject, create: Boolean): DLYDocument? {
        val id = json.optString("issue_id").ifEmpty { return null }
        val added = synchronized(documents) {
            documents[id]?.let { return it }
            if (!create) return null
            DLYDocument(id, json, this).also { documents[id] = it }
        }
        changed(added)
        return added
    }

    fun delete(doc: DLYDocument) {
        doc.removeFile()
        synchronized(documents) { documents.remove(doc.uniqueId) }
        changed(doc)
    }

    /** Every document's metadata, with its state under "state". */
    fun getAlllMetadata(): JSONArray {
        val all = JSONArray()
        synchronized(documents) { documents.values.toList() }.forEach { doc ->
            doc.metadata?.let { all.put(it.put("state", doc.statusValue.toDouble())) }
        }
        return all
    }

    @Synchronized
    internal fun changed(doc: Document) {
        setChanged()
        notifyObservers(doc)
    }

    companion object {
        private var default: CatalogManager? = null

        @JvmStatic
        @Synchronized
        fun getDefault(context: Context): CatalogManager = default ?: CatalogManager().also { default = it }

        @Synchronized
        internal fun current(): CatalogManager? = default
    }
}

/** The catalog's document with json's "issue_id"; with create, a new one from json when there is none. */
fun dlyDocumentWith(json: JSONObject, create: Boolean): DLYDocument? = CatalogManager.current()?.document(json, create)
