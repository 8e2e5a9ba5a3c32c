/*
 * Shows a form for two URLs, pre-filled from AppSetting, with buttons to apply, cancel or throw a
 * test crash. Applying checks that both fields are filled. If either value differs from the
 * current one, it builds a DataSetting that swaps in only the two URLs, applies it, wipes all
 * WebView storage and relaunches the activity named in the launching intent as a new task.
 */
package com.elvavia.hybridwebapp.activity

import android.content.Intent
import android.os.Bundle
import android.webkit.WebStorage
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.DataSetting
import com.elvavia.hybridwebapp.R

class SettingsActivity : AppCompatActivity() {

    private lateinit var phenixUrl: EditText
    private lateinit var angularUrl: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        angularUrl = findViewById(R.id.angularUrl)
        angularUrl.setText(AppSetting.angularUrl)
        phenixUrl = findViewById(R.id.phenixUrl)
        phenixUrl.setText(AppSetting.phenixUrl)
        findViewById<Button>(R.id.applyButton).setOnClickListener {
            submitForm()
        }
        // The exception is not caught here, so it escapes the click handler on the main thread.
        findViewById<Button>(R.id.testCrashButton).setOnClickListener { throw CrashTest("This is a crash test") }
        findViewById<Button>(R.id.cancelButton).setOnClickListener { finish() }
    }

    private fun submitForm() {
        val angularUrlValue = angularUrl.text.toString()
        val phenixUrlValue = phenixUrl.text.toString()
        // Both checks run before the combined test, so each empty field gets its own error marker
        // even when both are empty.
        if (phenixUrlValue.isEmpty()) phenixUrl.error = getString(R.string.emptyField)
        if (angularUrlValue.isEmpty()) angularUrl.error = getString(R.string.emptyField)
        if (angularUrlValue.isNotEmpty() && phenixUrlValue.isNotEmpty()) {
            // Changing only one field is enough. For example, the same angular URL with a new
            // phenix URL gives true. If nothing changed, the screen just closes without resetting
            // anything.
            val changed = angularUrlValue != AppSetting.angularUrl || phenixUrlValue != AppSetting.phenixUrl
            if (changed) {
                // Keeps appId, apiKey and pressDataAppId from the current settings, so only the
                // two URLs change.
                val tempSettings = TemporaryDataSetting(AppSetting.appId,
                        AppSetting.apiKey,
                        phenixUrlValue,
                        angularUrlValue,
                        AppSetting.pressDataAppId)
                AppSetting.applySettings(applicationContext, tempSettings)

                //remove all web storage data
                WebStorage.getInstance().deleteAllData();
                // The launching intent must carry a class name under KIOSK_ACTIVITY_CLASS; without
                // extras the !! throws.
                val kioskClass = classLoader
                        .loadClass(intent.extras!!.getString(KIOSK_ACTIVITY_CLASS))
                val intent = Intent(this, kioskClass)
                // NEW_TASK with CLEAR_TASK removes the existing task, this screen included, so the
                // kiosk activity starts fresh under the new settings.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            } else finish()
        }
    }

    /**
     * Implements DataSetting only to carry the form values into applySettings.
     */
    private class TemporaryDataSetting(override val appId: Int,
                                       override val apiKey: String,
                                       override val phenixUrl: String,
                                       override val angularUrl: String,
                                       override val pressDataAppId: Int?) : DataSetting

    companion object {
        const val KIOSK_ACTIVITY_CLASS = "KIOSK_ACTIVITY_CLASS"
    }
}
