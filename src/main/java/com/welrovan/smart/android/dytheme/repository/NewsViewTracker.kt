package com.welrovan.smart.android.dytheme.repository

import android.app.Activity
import com.welrovan.smart.android.dytheme.db.TagType

/** The items of one kind a store screen has shown, each counted once per screen. */
class NewsViewTracker(val activity: Activity, val tagType: TagType) {
    /**
     * A set, so an id marked again is still counted once.
     */
    val viewed = mutableSetOf<String>()

    fun markViewed(id: String) {
        viewed.add(id)
    }
}
