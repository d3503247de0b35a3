/*
 * Closes the given dialog and shows a short toast confirming the report was submitted.
 */
package com.welrovan.smart.android.news.vm

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast

import com.welrovan.smart.android.news.R

object ShowReportResult {
    fun showReportResult(dialog: AlertDialog, success: Boolean, activity: Activity) {
        // The dialog is dismissed in both cases; a failure shows no message.
        dialog.dismiss()
        if (success) {
            Toast.makeText(
                activity,
                R.string.dy_msg_report_submitted,
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
