// Stand-in for the maker's document downloader (com.elvavia.documentdownloader): one HTTP download of a document.
package com.elvavia.documentdownloader

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class DlyDownloader(private val contentUrl: URL, private val contentKey: String, val mode: Mode) {
    enum class Mode { SYNCHRONIZED, ANONYMOUS }

    @Volatile
    private var cancelled = false

    fun cancel() {
        cancelled = true
    }

    /**
     * GETs contentUrl?document=<id>&mode=<mode> with the key as a bearer token into target.
     * Reports progress between 0 and 1; false when the answer isn't 200, on an I/O error or when cancelled.
     */
    fun fetch(documentId: String, target: File, progress: (Float) -> Unit): Boolean {
        val part = File(target.path + ".part")
        try {
            val url = URL("$contentUrl?document=${URLEncoder.encode(documentId, "UTF-8")}&mode=$mode")
            val connection = url.openConnection() as HttpURLConnection
            connection.setRequestProperty("Authorization", "Bearer $contentKey")
            if (connection.responseCode != 200) return false
            val length = connection.contentLengthLong
            target.parentFile?.mkdirs()
            connection.inputStream.use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var total = 0L
                    while (!cancelled) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        total += read
                        if (total < length) progress(total.toFloat() / length)
                    }
                }
            }
            return !cancelled && part.renameTo(target)
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        } finally {
            part.delete()
        }
    }
}
