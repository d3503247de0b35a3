/*
 * Starts a news load on the view model according to its current mode, optionally raising the
 * loading flag first.
 */
package com.welrovan.smart.android.news.vm

import android.content.Context

object LoadNews {
    /**
     * The outer finally sets the loading flag back to false on every exit, so even with
     * resetLoading false the flag ends false.
     */
    suspend fun loadNews(model: FeedViewModel,context: Context, resetLoading: Boolean) { try {
        if (resetLoading) {
            model._loading.value = true
        }
        try {
            model.log("Loading news for mode: ${model.currentMode}, page: ${model.newsPage}")
            when (model.currentMode) {
                NewsFeedMode.CMM -> model.loadCmmMode(context)
                NewsFeedMode.FEED -> model.loadFeedMode(context,10)
                NewsFeedMode.BOTH -> {
                    model.loadCmmMode(context)
                    // Feed items are added on even pages or after a feed reset
                    if(model.newsPage % 2 == 0 || model.resetTaboola) {
                        model.loadFeedMode(context,4)
                    }
                }
                else ->{
                    model.log("No news mode selected")
                }
            }
        } catch (e: Exception) {
            model.log("Exception in loadNews: ${e.message}")
            e.printStackTrace()
        }
    }finally {
        model._loading.value = false
        model.log("News loading complete")
    } }
}
