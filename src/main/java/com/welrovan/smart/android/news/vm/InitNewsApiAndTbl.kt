/*
 * Initializes the table repository, then the news API, and returns the string that the news API
 * initialization produces.
 */
package com.welrovan.smart.android.news.vm

import android.content.Context

import com.welrovan.smart.android.news.api.NewsApiRepository
import com.welrovan.smart.android.news.tbl.api.TblRepository

object InitNewsApiAndTbl {
    suspend fun initNewsApiAndTbl(context: Context): String {
        TblRepository.init(context)
        return NewsApiRepository.initNewsApi(context)
    }
}
