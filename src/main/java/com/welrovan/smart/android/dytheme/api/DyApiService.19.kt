package com.welrovan.smart.android.dytheme.api

import android.content.Context
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.db.InitResult
import org.json.JSONObject

// Wallpaper download and like requests, which retry on failure and report errors through a callback.
object DyApiService {
    private var apiService: INetworkService? = null

    /**
     * Returns the "filepath" field, or null on failure with a message passed to onFinish. A
     * retryCount of 2 or more fails at once, without a request.
     */
    suspend fun downloadWallpaper(
        context: Context,
        id: Int,
        onFinish: suspend (String) -> Unit,
        retryCount: Int
    ): String? {
        // The network check comes before the retry limit, so an offline device always reports no
        // connection.
        if (!isNetworkAvailable(context)) {
            onFinish("Theme $id=> No Internet connection")
            return null
        }
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }
        if (apiService == null) {
            if (init(context) != InitResult.SUCCESS) {
                onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
                return null
            }
            // After a successful init, this re-enters with retryCount + 1. For example, 1 becomes
            // 2 and then stops at the limit.
            return downloadWallpaper(context, id, onFinish, retryCount + 1)
        }
        return try {
            val response = apiService!!.downloadWallpaper(id)
            if (response.code() == 403) {
                // A forbidden response gets one last attempt at most
                downloadWallpaper(context, id, onFinish, retryCount + 2)
            } else if (response.isSuccessful) {
                // A missing body parses as an empty object, so a success without "filepath"
                // returns "" rather than null.
                val body = response.body()?.string() ?: "{}"
                JSONObject(body).optString("filepath")
            } else {
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                onFinish("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                null
            }
        } catch (ex: Exception) {
            // This also catches JSON parse errors from a malformed success body.
            logMessage("Error while loading downloadWallpaper: ${ex.message}")
            onFinish(ex.message ?: "code:=> Unknown error occurred")
            null
        }
    }


    /**
     * Returns "success" or null.
     */
    suspend fun likeWallpaper(context: Context, id: Int, onFinish: suspend (String) -> Unit, retryCount: Int = 0): String? {
        if (!isNetworkAvailable(context)) {
            onFinish("Theme $id=> No Internet connection")
            return null
        }
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }
        if (apiService == null) {
            if (init(context) != InitResult.SUCCESS) {
                onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
                return null
            }
            return likeWallpaper(context, id, onFinish, retryCount + 1)
        }
        return try {
            val response = apiService!!.likeWallpaper(id)
            if (response.code() == 403) {
                // A forbidden response gets one last attempt at most
                likeWallpaper(context, id, onFinish, retryCount + 2)
            } else if (response.isSuccessful) {
                "success"
            } else {
                // Unlike downloadWallpaper, this error path only logs, and onFinish is not called.
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                null
            }
        } catch (ex: Exception) {
            logMessage("Error while loading likeWallpaper: ${ex.message}")
            onFinish(ex.message ?: "code:=> Unknown error occurred")
            null
        }
    }
}
