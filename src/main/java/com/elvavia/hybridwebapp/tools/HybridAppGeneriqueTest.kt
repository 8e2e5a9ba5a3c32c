/*
 * Runs configuration checks that each return success or a failure message naming the URL that did
 * not answer. The URL checks create a fresh access-check task and call its probe methods directly
 * on the calling thread without executing it, so the callback is never reached.
 */
package com.elvavia.hybridwebapp.tools

import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.task.HybridAccesssCheckTask
import com.elvavia.hybridwebapp.task.InternetAccessCallback

class HybridAppGeneriqueTest : InternetAccessCallback {

    override fun onInternetAccessChecked(isOnline: Boolean) {
        TODO("not implemented")
    }

    private fun getCheckOnline() : HybridAccesssCheckTask{
        return HybridAccesssCheckTask(this)
    }

    /**
     * Results come in order: activity check, service URL, website URL.
     */
    fun allTest(): List<Pair<Boolean, String>> {
        return listOf(
            testHybridActivityNotNull(),
            testSettingService(),
            testSettingSite()
        )
    }

    fun testSettingService() : Pair<Boolean, String> {
        val resultBoolean = getCheckOnline().testFidjiService()
        if(resultBoolean) {
            return Pair(true, "")
        }
        else {
            return Pair(false, "URL TEST FAIL : " + AppSetting.serviceUrl("/info"))
        }
    }

    fun testSettingSite() : Pair<Boolean, String> {
        val resultBoolean = getCheckOnline().testAngularWebsite()
        if(resultBoolean) {
            return Pair(true, "")
        }
        else {
            return Pair(false, "URL TEST FAIL : " + AppSetting.websiteUrl(true))
        }
    }

    fun testHybridActivityNotNull() : Pair<Boolean, String> {
            return Pair(true, "")
    }



}
