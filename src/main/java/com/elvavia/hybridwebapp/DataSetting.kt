package com.elvavia.hybridwebapp

/** The app's identifiers and URLs, handed to AppSetting.applySettings. */
interface DataSetting {
    val appId: Int
    val apiKey: String
    val phenixUrl: String
    val angularUrl: String
    val pressDataAppId: Int?
}
