// Stand-in for the maker's document library (com.elvavia.datamanager): a catalog document that downloads itself over HTTP.
package com.elvavia.datamanager

import com.elvavia.documentdownloader.DlyDownloader
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

enum class PreferedDownloadId { Phenix }

class DLYDocument internal constructor(uniqueId: String, metadata: JSONObject, private val catalog: CatalogManager) :
    Document(uniqueId, metadata) {

    /** Non-null while a download runs. */
    @Volatile
    var downloader: DlyDownloader? = null
        private set

    fun checkReadable(): Boolean = status == 2f && filePath.exists()

    /** Downloads the document from contentUrl on a background thread into filePath. */
    fun downloadDLY(contentUrl: URL, contentKey: String, mode: DlyDownloader.Mode) {
        val download = DlyDownloader(contentUrl, contentKey, mode)
        downloader = download
        status = 0f
        catalog.inDownloading.add(this)
        catalog.changed(this)
        thread {
            val saved = download.fetch(uniqueId, filePath) { progress ->
                if (downloader === download) {
                    status = progress
                    catalog.changed(this)
                }
            }
            if (downloader === download) {
                downloader = null
                status = if (saved) 2f else -1f
                catalog.inDownloading.remove(this)
                catalog.changed(this)
            }
        }
    }

    fun cancelDownload() {
        val download = downloader ?: return
        downloader = null
        download.cancel()
        status = 0f
        catalog.inDownloading.remove(this)
        catalog.changed(this)
    }

    internal fun removeFile() {
        cancelDownload()
        filePath.delete()
        status = 0f
    }

    companion object {
        /** Where documents are downloaded from. */
        @JvmStatic
        var preferedDownloadId = PreferedDownloadId.Phenix
    }
}
