// Stand-in for the maker's PDF reader (com.elvavia.pdfreader), a renderer that can't be had: navigation.
package com.elvavia.pdfreader.ui.extension

import com.elvavia.pdfreader.ui.ReaderActivity

/** Shows page n and tells the bonus delegate. */
fun ReaderActivity.gotoPage(page: Int) {
    showPosition("page $page")
    bonusDelegate?.get()?.changePage(listOf(page), false)
}

/** Shows the article and tells the bonus delegate. */
fun ReaderActivity.gotoEntity(entity: String) {
    showPosition("article $entity")
    bonusDelegate?.get()?.changeArticle(entity, false)
}
