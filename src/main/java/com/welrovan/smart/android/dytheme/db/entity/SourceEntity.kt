package com.welrovan.smart.android.dytheme.db.entity

import org.json.JSONObject

/** A source of Play Store themes listed by the play-themes index; id is derived from its url. */
data class SourceEntity(
    val id: Int,
    val url: String,
    val lastUpdateTime: Long,
    var deleted: Boolean = false,
    var count: Int = 0,
) {
    companion object {
        fun fromJson(json: JSONObject): SourceEntity {
            val url = json.getString("url")
            // The same url always yields the same id. A missing lastUpdateTime reads as 0 and a
            // missing deleted as false.
            return SourceEntity(url.hashCode(), url, json.optLong("lastUpdateTime"), json.optBoolean("deleted"))
        }
    }
}
