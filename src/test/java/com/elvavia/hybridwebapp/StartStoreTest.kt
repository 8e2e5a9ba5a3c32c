/*
 * Tests the app's startup and the store calls that its JavaScript bridge receives, reading the
 * results back from the JavaScript sent to the page (lastJs and lastJsParam) and from the latest
 * toast. The bridge tests call launch() first and then use activity and bridge. The store is the
 * FidjiStoreKit object, which knows a price only after declareProduct and always completes a
 * purchase as unpaid, so the asserts expect unpaid answers and empty restorations.
 */
package com.elvavia.hybridwebapp

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.elvavia.hybridwebapp.webkit.Token
import com.elvavia.purchasemanager.FidjiStoreKit
import com.onesignal.OneSignal
import com.quavolia.zineway.ZinewayApplication
import com.quavolia.zineway.databinding.LaunchScreenBinding
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class StartStoreTest : AppTest() {
    /**
     * A complete token: unlike the first token in the token-change test, its storeSelected also
     * has a label, and only this form is expected to reach observers and the store.
     */
    private val token = "{\"token\": \"T\", \"isAuthentified\": true, \"storeSelected\": {\"id\": 12, \"label\": \"Main\"}}"

    /**
     * Reads the latest toast's TextView with id R.id.text; the !! fails the test when that toast
     * has no view.
     */
    private fun toasted() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.text).text.toString()

    @Test
    fun appStartsOneSignalWipesOnceAndAppliesItsSettings() {
        assertTrue(app is ZinewayApplication)
        assertTrue(OneSignal.isInitialized)
        val device = PreferenceManager.getDefaultSharedPreferences(app).getString("UniqueLocalDeviceIdentifier", null)
        assertNotNull(device)
        val stored = java.io.File(app.dataDir, "shared_prefs/${app.packageName}_preferences.xml")
        // Values saved with apply() reach the XML file later, so the test polls the file until the
        // identifier is in it.
        until { stored.exists() && stored.readText().contains(device!!) }
        assertTrue(app.getSharedPreferences("RETROCOMPATIBILITY", Context.MODE_PRIVATE).getBoolean("oldFilesRemoved", false))
        // FidjiStoreKit.setting changes only through define, so this value shows the app passed
        // its own settings to define.
        assertEquals(1003, FidjiStoreKit.setting!!.appId)
    }

    @Test
    fun tokenChangeNotifiesObserversAndTheStoreOnlyWhenComplete() {
        launch()
        val seen = mutableListOf<Token>()
        activity.tokenChangeObservable.addObserver { _, token -> seen += token as Token }
        bridge.tokenChange("{\"token\": \"T\", \"isAuthentified\": true, \"storeSelected\": {\"id\": 12}}")
        // FidjiStoreKit answers null while updateUser has not been called, so this failure toast
        // shows the incomplete token never reached the store.
        bridge.restorePurchased("{}", "restored")
        assertEquals(activity.getString(R.string.restorationFailure), toasted())
        assertTrue(seen.isEmpty())

        bridge.tokenChange(token)
        // The store id 12 arrives as a JSON number and is expected back as the string "12".
        assertEquals(listOf("T" to "12"), seen.map { it.getToken() to it.getStoreSelected().id })
        assertTrue(seen[0].isAuthentified())
        bridge.restorePurchased("{}", "restored")
        // Once updateUser has run, restorePurchases answers an empty list, which gives the success
        // toast and an empty "restored" array.
        assertEquals(activity.getString(R.string.restorationSuccess), toasted())
        assertTrue(lastJs.startsWith("window.restored.zone.run"))
        assertEquals(0, JSONObject(lastJsParam).getJSONArray("restored").length())
    }

    @Test
    fun priceIsAnsweredOnlyForADeclaredProduct() {
        launch()
        bridge.completeWithRealPrice("{\"product_id\": \"zine.unknown\"}", "priced")
        assertEquals("", lastJs)
        assertEquals(activity.getString(R.string.productNotDeclared), toasted())
        // Malformed JSON only has to pass without throwing; nothing is asserted about its answer.
        bridge.completeWithRealPrice("not json", "priced")
        FidjiStoreKit.declareProduct("zine.issue", "2,99 €")
        bridge.completeWithRealPrice("{\"product_id\": \"zine.issue\"}", "priced")
        // The price comes back exactly as it was declared, with its comma and currency sign.
        assertEquals("2,99 €", JSONObject(lastJsParam).getString("price"))
    }

    @Test
    fun purchaseIsAnsweredUnpaid() {
        launch()
        bridge.tokenChange(token)
        bridge.purchaseWithOffer("{\"product_id\": \"zine.issue\"}", "bought")
        assertTrue(lastJs.startsWith("window.bought.zone.run"))
        // FidjiStoreKit.purchase always completes with false, so the answer is unpaid even with a
        // user set.
        assertFalse(JSONObject(lastJsParam).getBoolean("purchased"))
    }

    @Test
    fun launchScreenBindingFindsItsViewsOrNamesTheMissingOne() {
        val binding = LaunchScreenBinding.inflate(LayoutInflater.from(app))
        assertEquals(com.quavolia.zineway.R.id.iconElvavia, binding.iconElvavia.id)
        assertEquals(binding.root, binding.waitingWheelCircle.parent)
        val partial = RelativeLayout(app).apply { addView(ImageView(app).apply { id = com.quavolia.zineway.R.id.iconHuma }) }
        try {
            LaunchScreenBinding.bind(partial)
            // AssertionError is not a NullPointerException, so the catch below does not swallow
            // it.
            throw AssertionError("bound")
        } catch (e: NullPointerException) {
            // bind fails on the first required view it can't find; only iconHuma is present, so
            // the error names iconElvavia.
            assertEquals("Missing required view with ID: com.quavolia.zineway:id/iconElvavia", e.message)
        }
    }
}
