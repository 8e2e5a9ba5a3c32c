package com.elvavia.hybridwebapp.tools

import android.os.Handler
import android.os.Looper
import com.elvavia.datamanager.DLYDocument

/** Hands the bonuses to each of bonusController's controllers, on the UI thread since they make views. */
fun openBonusesInBackground(
    document: DLYDocument,
    bonusController: HybridAppBonus,
    bonuses: ArrayList<Map<String, Any?>>,
    timeIntervalClosure: ((Long, Map<String, Any>) -> Unit)?,
    displayBonusList: Boolean
) {
    val controllers = bonusController.getBonusControllers()
    Handler(Looper.getMainLooper()).post {
        controllers.forEach { it.open(bonuses, document, timeIntervalClosure, displayBonusList) }
    }
}
