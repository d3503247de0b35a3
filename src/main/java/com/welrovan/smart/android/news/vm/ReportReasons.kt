/*
 * Fetches every report reason from the news repository and returns the list unchanged.
 */
package com.welrovan.smart.android.news.vm

import android.content.Context

import com.welrovan.smart.android.news.api.NewsApiRepository
import com.welrovan.smart.android.news.model.ReasonModel

object ReportReasons {
    suspend fun loadReportReasons(context: Context): List<ReasonModel> {
        return NewsApiRepository.getAllReportReasons(context)
    }
}
