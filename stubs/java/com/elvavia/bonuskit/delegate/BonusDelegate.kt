// Stand-in for the maker's bonus kit (com.elvavia.bonuskit): what a bonus controller asks its host.
package com.elvavia.bonuskit.delegate

import android.content.Context
import android.view.View
import com.elvavia.bonuskit.BonusController

interface BonusDelegate {
    fun addRemoteToView(view: View)
    fun clickAt(bonus: Map<String, Any>)
    fun playingChange()
    fun context(): Context
    fun current(info: Map<String, Any>)
    fun exit(controller: BonusController?)
}
