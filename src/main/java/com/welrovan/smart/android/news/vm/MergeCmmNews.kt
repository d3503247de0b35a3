/*
 * Combines newly fetched CMM items with the current list and passes the result to the view model.
 */
package com.welrovan.smart.android.news.vm

import com.welrovan.smart.android.news.model.NewsData

object MergeCmmNews {
    suspend fun mergeCmmNews(model: FeedViewModel, newNews: NewsData) {
        model.log("Loaded Remote ${newNews.content.size} CMM news items")
        val updatedNews = when {
            // On page 1 the remote items replace the list, but existing items marked isLocal are
            // kept after them; a null list counts as empty.
            model.newsPage == 1 -> {
                model.log("Resetting news list with new items then merging with local news")
                newNews.content + (model._newsList.value ?: emptyList()).filter { it.isLocal }
                    .toList()
            }

            else -> {
                // Later pages append the new items after all existing ones, with no duplicate
                // removal.
                model.log("Resetting news list with new items at bottom")
                (model._newsList.value ?: emptyList()) + newNews.content
            }
        }
        model.updateNewsList(updatedNews)
    }
}
