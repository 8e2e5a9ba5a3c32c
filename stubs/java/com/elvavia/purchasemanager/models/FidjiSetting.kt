// Stand-in for the maker's store kit (com.elvavia.purchasemanager): the app's store settings.
package com.elvavia.purchasemanager.models

import java.net.URL

data class FidjiSetting(val appId: Int, val url: URL, val apiKey: String)
