/*
 * Reads cached news from the repository for the view model's current language code, passing 20 as
 * the last argument.
 */
package com.welrovan.smart.android.news.vm

import android.content.Context

import com.welrovan.smart.android.news.api.NewsApiRepository
import com.welrovan.smart.android.news.model.News

object CachedNews {
    suspend fun loadCachedNews(context: Context, model: FeedViewModel): List<News> {
        return NewsApiRepository.getCacheNewsItems(context, model.languageCode, 20)
    }
}
