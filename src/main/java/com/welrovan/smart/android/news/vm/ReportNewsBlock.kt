/*
 * Reports a news item as an extension on FeedViewModel. The loader dialog opens on the main
 * dispatcher and the report is sent on the IO dispatcher. A successful report blacklists the id
 * and removes the item from the news list. The dialog and the outcome then go to showReportResult
 * on the main dispatcher.
 */
package com.welrovan.smart.android.news.vm

import android.app.Activity
import android.app.AlertDialog
import com.welrovan.smart.android.news.api.NewsApiRepository
import com.welrovan.smart.android.news.model.News
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FeedViewModel.reportNewsBlock(
    reasonId: Int,
    news: News,
    activity: Activity,
    description: String?
) {
    if (reasonId != -1) {
        try {
            val dialog: AlertDialog = withContext(Dispatchers.Main) {
                ShowLoaderDialog.showLoaderDialog(this@reportNewsBlock, activity)
            }
            log("Reporting news: ${news.id}")
            val success = withContext(Dispatchers.IO) {
                NewsApiRepository.reportNews(activity, news.id, reasonId, description ?: "")
            }
            if (success) {
                log("Reported news successfully: ${news.id}")
                addBlacklistedToSharedPrefs(activity, news.id.toString())
                // A null list counts as empty. Every entry with the reported id is dropped, so ids
                // [3, 7, 3] reporting 3 leave [7].
                val currentList = _newsList.value ?: emptyList()
                _newsList.value = currentList.filter { it.id != news.id }
            } else {
                log("Failed to report news: ${news.id}")
            }
            withContext(Dispatchers.Main) {
                ShowReportResult.showReportResult(dialog, success, activity)
            }
        } catch (e: Exception) {
            log("Error reporting news: ${news.id}, error: ${e.message}")
        }
    } else {
        log("No reason selected for reporting news: ${news.id}")
    }
}
