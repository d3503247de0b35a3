/*
 * Declares the four values a news feed mode can take.
 */
package com.welrovan.smart.android.news.vm

enum class NewsFeedMode {
    NONE, CMM, FEED, BOTH
}
