/*
 * Stores newly loaded feed items in the view model's table list.
 */
package com.welrovan.smart.android.news.vm

import com.welrovan.smart.android.news.tbl.model.NewsTbl

object UpdateFeedTbl {
    fun updateFeedTbl(model: FeedViewModel, newTbl: List<NewsTbl>) {
        // An empty batch changes nothing, and the reset flag stays set.
        if (newTbl.isNotEmpty()) {
            model.log("Loaded ${newTbl.size} FEED news items")
            // If the reset flag is set, the batch replaces the list; otherwise it is appended.
            // Clearing the flag makes later batches append.
            model._tblList.value = if (model.resetTaboola) newTbl else {
                (model._tblList.value ?: emptyList()) + newTbl
            }
            model.resetTaboola = false
        }
    }
}
