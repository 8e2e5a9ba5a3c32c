package com.elvavia.hybridwebapp.extend

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.elvavia.datamanager.CatalogManager
import com.elvavia.datamanager.DLYDocument
import com.elvavia.datamanager.Document
import com.elvavia.datamanager.PreferedDownloadId
import com.elvavia.datamanager.dlyDocumentWith
import com.elvavia.documentdownloader.DlyDownloader
import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.webkit.Token

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL

import org.json.JSONObject

/**
 * Create a [DLYDocument] from metadata.
 *
 * A single entry in "issues_data" is merged into the root metadata first.
 *
 * @param jsonDoc Document metadata
 * @return a [DLYDocument] instance, or null when "issues_data" doesn't hold exactly one entry
 */
fun CatalogManager.get(jsonDoc: JSONObject): DLYDocument? {
    if (jsonDoc.has("issues_data")) {
        val issues = jsonDoc.getJSONArray("issues_data")
        // Zero or several issues return null and leave jsonDoc unchanged.
        if(issues.length() != 1)
            return null

        // Issue keys overwrite root keys with the same name, and the caller's jsonDoc is modified
        // in place.
        val issue = issues.get(0) as JSONObject
        val keys = issue.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            jsonDoc.put(key, issue.get(key))
        }

        //entry is merged, drop the array
        jsonDoc.remove("issues_data")
    }

    // Retries with the flag set only when the first attempt returns null.
    return dlyDocumentWith(jsonDoc,false)
            ?: dlyDocumentWith(jsonDoc, true)

}

/**
 * Check token to update the [DlyDownloader.Mode] and launch the download
 */
@Throws(Exception::class)
fun DLYDocument.downloadWithToken(token: Token) {
    //Download document over Phenix
    DLYDocument.preferedDownloadId = PreferedDownloadId.Phenix

    //cancel any running download
    if (downloader!=null)
        cancelDownload()

    // Built from the selected store id. For example, id 12 gives "/store/12".
    val uri = AppSetting.serviceUrl("/store/${token.getStoreSelected().id}")

    //Download document in Synchronized or Anonymous mode according token status
    if (token.isAuthentified()){
        // Both modes send the same URL and token; only the mode differs.
        downloadDLY(
                contentUrl = URL(uri),
                contentKey = token.getToken(),
                mode = DlyDownloader.Mode.SYNCHRONIZED
        )
    }
    else if (!token.isAuthentified()){
        downloadDLY(
                contentUrl = URL(uri),
                contentKey = token.getToken(),
                mode = DlyDownloader.Mode.ANONYMOUS
        )
    }

    // Runs on the calling thread after the download starts, and cover fetch errors reach the
    // caller.
    downloadCover()


}

private fun DLYDocument.fileCover() : File{
    val publishingPath = Document.documentsFolderRootPath
    // documentsFolderRootPath must be a URL string, and only its path part is used. mkdir creates
    // only the last folder.
    val file = File(URL(publishingPath).path)
    if(!file.exists())
        file.mkdir()
    val cover = File(file.absolutePath,"${this.uniqueId}.jpg")
    // The cover is cached as "<uniqueId>.jpg" and fetched only when that file is absent.
    return if(!cover.exists()){
        val download = coverRequest()
        cover.createNewFile()
        download.use { input ->
            try {
                FileOutputStream(cover).use { fileOut -> input.copyTo(fileOut) }
            } catch (e: Exception) {
                // A cover cut short is not kept, so the next call fetches it again.
                cover.delete()
                throw e
            }
        }
        cover
    } else{
        cover
    }
}

@Throws(Exception::class)
fun DLYDocument.downloadCover(){
    val publishingPath = Document.documentsFolderRootPath
    val file = File(URL(publishingPath).path)
    if(!file.exists())
        file.mkdir()
    val cover = File(file.absolutePath,"${this.uniqueId}.jpg")
    if(cover.exists())
        return
    val download = coverRequest()
    cover.createNewFile()
    val fileOut = FileOutputStream(cover)
    try {
        download.copyTo(fileOut)
    } catch (e: Exception) {
        // A cover cut short is not kept, so the next call fetches it again.
        cover.delete()
        throw e
    } finally {
        try {
            download.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        try {
            fileOut.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}

/**
 * Missing metadata throws a Throwable, which a catch of Exception does not catch.
 */
private fun DLYDocument.coverRequest() : InputStream {
    //check if metadata present
    val metadata = this.metadata ?: throw Throwable("missing metadata document ${this.uniqueId}")
    //check if url cover is present in metadata
    if (!metadata.has("cover_url")) {
        throw Exception("missing information in metadata ${this.uniqueId}")
    }

    // For example, cover_url ".../covers/42" gives ".../covers/42/cover-medium.jpg".
    val coverUrl = "${metadata.getString("cover_url")}/cover-medium.jpg"
    val url = URL(coverUrl)
    return url.openStream()

}

/**
 * return the cover as an InputStream
 */
fun DLYDocument.streamCover() : InputStream{
    // The caller must close the returned stream.
    val img = this.fileCover()
    return img.inputStream()
}

fun DLYDocument.bitmapCover() : Bitmap {
    val path = this.fileCover().absolutePath
    // decodeFile returns null for a file it cannot decode, so this throws in that case.
    return BitmapFactory.decodeFile(path)!!
}
