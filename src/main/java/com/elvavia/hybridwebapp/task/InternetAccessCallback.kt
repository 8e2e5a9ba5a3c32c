/*
 * Receives the outcome of an internet access check as one Boolean.
 */
package com.elvavia.hybridwebapp.task

interface InternetAccessCallback {
    fun onInternetAccessChecked(isOnline: Boolean)
}
