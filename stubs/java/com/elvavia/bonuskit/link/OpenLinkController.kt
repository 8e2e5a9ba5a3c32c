// Stand-in for the maker's bonus kit (com.elvavia.bonuskit): link bonuses, opened in the browser.
package com.elvavia.bonuskit.link

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.elvavia.bonuskit.BonusController

class OpenLinkController : BonusController("link") {
    override fun perform(bonus: Map<String, Any>, context: Context) {
        val url = bonus["url"] as? String ?: return
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
