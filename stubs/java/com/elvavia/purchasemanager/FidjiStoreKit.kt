// Stand-in for the maker's store kit (com.elvavia.purchasemanager), a billing service that can't be had.
// It knows no product and answers unpaid; only a test's own call to declareProduct gives a product a price.
package com.elvavia.purchasemanager

import android.app.Activity
import android.content.Context
import com.elvavia.purchasemanager.models.FidjiSetting

object FidjiStoreKit {
    var setting: FidjiSetting? = null
        private set
    private var userToken: String? = null
    private var storeId: String? = null
    private val prices = HashMap<String, String>()

    /** A new definition forgets the user. */
    fun define(context: Context, setting: FidjiSetting) {
        this.setting = setting
        userToken = null
        storeId = null
    }

    fun updateUser(token: String, storeId: String) {
        userToken = token
        this.storeId = storeId
    }

    /** For tests only. */
    fun declareProduct(productId: String, price: String) {
        prices[productId] = price
    }

    fun priceOf(productId: String): String? = prices[productId]

    /** Answers whether the product was bought, with the reason when it wasn't: never bought here. */
    fun purchase(activity: Activity, productId: String, completion: (Boolean, String) -> Unit) {
        completion(false, if (productId in prices) "payment unavailable" else "unknown product")
    }

    /** Answers the restored product ids, or null when no user is known. */
    fun restorePurchases(completion: (List<String>?) -> Unit) {
        completion(if (userToken == null) null else emptyList())
    }
}
