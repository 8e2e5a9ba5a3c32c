// Stand-in for the maker's PDF reader (com.elvavia.pdfreader), a renderer that can't be had: what the reader tells of bonuses.
package com.elvavia.pdfreader.ui.delegate

interface ReaderBonusDelegate {
    fun openBonuses(bonuses: ArrayList<Map<String, Any?>>, timeIntervalClosure: ((Long, Map<String, Any>) -> Unit)?)
    fun changePage(atPage: List<Int>, withChangeReadingMode: Boolean)
    fun changeArticle(identifier: String, withChangeReadingMode: Boolean)
}
