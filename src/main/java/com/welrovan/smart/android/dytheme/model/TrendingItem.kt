package com.welrovan.smart.android.dytheme.model

import com.welrovan.smart.android.dytheme.db.TagType
import org.json.JSONObject

/** An item of the trending list of one content type. */
data class TrendingItem(val id: Int, val uuid: String, val name: String, val thumb: String, val tagType: TagType) {
    companion object {
        /**
         * id and uuid are required and throw JSONException when missing; name and thumb default to
         * empty.
         */
        fun fromJSON(json: JSONObject, tagType: TagType) =
            TrendingItem(json.getInt("id"), json.getString("uuid"), json.optString("name"), json.optString("thumb"), tagType)
    }
}
