/*
 * Asks the view model to show a loader dialog on the activity and returns that dialog.
 */
package com.welrovan.smart.android.news.vm

import android.app.Activity
import android.app.AlertDialog

object ShowLoaderDialog {
    fun showLoaderDialog(model: FeedViewModel, activity: Activity): AlertDialog {
        return model.showLoader(activity)
    }
}
