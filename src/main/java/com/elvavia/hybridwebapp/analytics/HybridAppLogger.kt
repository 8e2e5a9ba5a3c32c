/*
 * Observer that logs the package name, the selected store's label and id, and the authentication
 * flag for each Token it receives; any other value, null included, is ignored.
 */
package com.elvavia.hybridwebapp.analytics

import android.util.Log
import com.elvavia.hybridwebapp.webkit.HybridNativeInterface
import com.elvavia.hybridwebapp.webkit.Token
import java.util.Observable
import java.util.Observer

/** Logs the store and authentication of each new token. */
class HybridAppLogger(private val nativeInterface: HybridNativeInterface) : Observer {
    override fun update(observable: Observable?, param: Any?) {
        val token = param as? Token ?: return
        Log.i("HybridAppLogger", "${nativeInterface.context.packageName}: store ${token.getStoreSelected().label} (${token.getStoreSelected().id}), authentified ${token.isAuthentified()}")
    }
}
