package com.welrovan.smart.android.news.model

/** A news item of the CMM news API; isLocal is true when it was read back from the local cache. */
data class News(
    val id: Long,
    val heading: String,
    val newsTime: String,
    val sourceName: String,
    val categoryName: String,
    val logoUrl: String,
    val imageUrl: String,
    val url: String,
    val isLocal: Boolean = false
) {
    // The full page is titled with the heading.
    val title: String get() = heading
}

/** One page of news, as the API answers it. */
data class NewsData(val content: List<News>, val totalPages: Int)

/**
 * A reason a news item can be reported for; its id is sent to reportNews as reasonId.
 */
data class ReasonModel(val id: Int, val name: String)
