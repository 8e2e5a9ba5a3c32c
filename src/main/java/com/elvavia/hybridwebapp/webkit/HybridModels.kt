/*
 * Plain model types: animation kinds, a store, a token whose fields are read through getter
 * methods except the public customerHash, the app version, and the answer to an intercepted
 * request.
 */
package com.elvavia.hybridwebapp.webkit

import java.io.InputStream

enum class HybridAnimationType { POP, PUSH, MODAL, DISMISS }

data class Store(val id: String, val label: String)

class Token(
    private val token: String,
    private val isAuthentified: Boolean,
    private val storeSelected: Store,
    val customerHash: String
) {
    fun getToken(): String = token
    fun isAuthentified(): Boolean = isAuthentified
    fun getStoreSelected(): Store = storeSelected
}

data class AppVersion(val versionCode: Int, val versionName: String)

/** What an intercepted request is answered with. */
class URLResponse(val mimeType: String, val encoding: String, val data: InputStream)
