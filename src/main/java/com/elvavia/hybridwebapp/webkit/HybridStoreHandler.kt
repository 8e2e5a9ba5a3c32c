package com.elvavia.hybridwebapp.webkit

import android.app.Activity
import com.elvavia.hybridwebapp.R
import com.elvavia.purchasemanager.FidjiStoreKit
import org.json.JSONArray
import org.json.JSONObject

/** The page's way to the store kit: the offer's data names its product under "product_id". */
class HybridStoreHandler(private val nativeInterface: HybridNativeInterface) {

    fun updateSettings(token: Token) =
        FidjiStoreKit.updateUser(token.getToken(), token.getStoreSelected().id)

    /** Answers the offer's data with its "price", or an object with "error" when the store doesn't know it. */
    fun askPriceFor(data: JSONObject, result: (JSONObject) -> Unit) {
        val price = FidjiStoreKit.priceOf(data.optString(PRODUCT_ID))
        if (price == null) {
            nativeInterface.toastMessage(R.string.productNotDeclared)
            result(JSONObject().put("error", "productNotDeclared"))
        } else {
            result(data.put("price", price))
        }
    }

    fun askPurchaseFor(data: JSONObject, activity: Activity, result: (JSONObject) -> Unit) =
        FidjiStoreKit.purchase(activity, data.optString(PRODUCT_ID)) { purchased, reason ->
            result(data.put("purchased", purchased).put("reason", reason))
        }

    fun askRestorePurchased(result: (JSONObject) -> Unit) =
        FidjiStoreKit.restorePurchases { restored ->
            nativeInterface.toastMessage(if (restored != null) R.string.restorationSuccess else R.string.restorationFailure)
            result(JSONObject().put("restored", JSONArray(restored ?: emptyList<String>())))
        }

    companion object {
        const val PRODUCT_ID = "product_id"
    }
}
