// Stand-in for the maker's PDF reader (com.elvavia.pdfreader), a renderer that can't be had: what the reader asks its host.
package com.elvavia.pdfreader.ui.delegate

import android.net.Uri

interface ReaderDelegate {
    fun documentTitle(): String?
    fun exitReader()
    fun fileUrl(): Uri?
    fun handleUrl(): (String) -> Unit
    fun openReaderWithRxe(): Boolean
    fun onTipClicked(entityId: String, tip: String)
}
