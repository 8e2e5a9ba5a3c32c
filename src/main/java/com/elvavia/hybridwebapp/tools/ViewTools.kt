/*
 * Shows a short custom toast near the top of the screen, using a string resource or literal text
 * and the view_toast layout.
 */
package com.elvavia.hybridwebapp.tools

import android.app.Activity
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import com.elvavia.hybridwebapp.R

fun Activity.styledToastMessage(messageId: Int) {
    styledToastMessage(getString(messageId))
}

fun Activity.styledToastMessage(message: String) {
    // Callers on background threads can use this because the toast is built on the UI thread.
    runOnUiThread {
        val view = this.layoutInflater.inflate(R.layout.view_toast, null)
        view.findViewById<TextView>(R.id.text).text = message

        val toast =  Toast(this)
        toast.setGravity(Gravity.TOP, 0, this.resources.getDimensionPixelOffset(R.dimen.toastTopOffset))
        toast.duration = Toast.LENGTH_SHORT
        toast.setView(view)
        toast.show()
    }
}
