package com.welrovan.smart.android.dytheme.api

import android.content.Context
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.db.InitResult
import org.json.JSONObject

object DyApiService {

    // Shared network service; null until init has set it up
    private var apiService: INetworkService? = null

    /**
     * Returns the "filePath" of the theme, or null after passing a failure message to onFinish.
     * retryCount starts at 0, and every retry path adds to it, so there are at most two attempts.
     */
    suspend fun downloadTheme(
        context: Context,
        themeId: Int,
        onFinish: suspend (String) -> Unit,
        retryCount: Int = 0
    ): String? {
        // Check network availability
        if (!context.isNetworkAvailable()) {
            onFinish("Theme $themeId=> No Internet connection")
            return null
        }

        // Prevent infinite retries
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme  $themeId=> Retry attempts exceeded, Please try again")
            return null
        }

        // Initialize API if null
        if (apiService == null) {
            val initResult = init(context)
            if (initResult != InitResult.SUCCESS) {
                onFinish("Theme  $themeId=> Retry attempts exceeded, Please try again")
                return null
            }
            // Setting up the service uses up one retry. Only the attempt at retryCount 1 is left,
            // so a later 401 reset goes past the limit.
            return downloadTheme(context, themeId, onFinish, retryCount + 1)
        }

        try {
            val response = apiService!!.downloadTheme(themeId)
            return when {
                response.code() == 403 -> {
                    // Adding 2 makes the next call hit the retry limit at once. From retryCount 0
                    // a 403 ends with "Retry attempts exceeded" after one more network check.
                    downloadTheme(context, themeId, onFinish, retryCount + 2)
                }

                response.isSuccessful -> {
                    val responseBody = response.body()?.string() ?: "{}"
                    // An empty body is parsed as "{}", and a missing key gives an empty string,
                    // not null.
                    JSONObject(responseBody).optString("filePath")
                }

                else -> {
                    val code = response.code()
                    val responseError = response.errorBody()?.string()
                    logMessage("code:$code=> Response: $responseError")
                    if (response.code() == 401) {
                        if (resetClient(context))
                            return downloadTheme(context, themeId, onFinish, retryCount + 1)
                    }
                    onFinish("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                    null

                }
            }
        } catch (e: Exception) {
            logMessage("Error while Download Theme: ${e.message}")
            // The fallback text is used when the exception has no message.
            onFinish(e.message ?: ("code:=> " + "Unknown error occurred"))
            return null
        }
    }

    suspend fun likeTheme(
        context: Context,
        themeId: Int,
        onFinish: suspend (String) -> Unit,
        retryCount: Int = 0
    ): String? {
        // Check network availability
        if (!context.isNetworkAvailable()) {
            onFinish("Theme $themeId=> No Internet connection")
            return null
        }

        // Prevent infinite retries
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme Like $themeId=> Retry attempts exceeded, Please try again")
            return null
        }

        // Initialize API if null
        if (apiService == null) {
            val initResult = init(context)
            if (initResult != InitResult.SUCCESS) {
                onFinish("Theme  $themeId=> Retry attempts exceeded, Please try again")
                return null
            }
            return likeTheme(context, themeId, onFinish, retryCount + 1)
        }

        try {
            val response = apiService!!.likeTheme(themeId)
            return when {
                // As in downloadTheme, +2 makes the retry end at the limit check.
                response.code() == 403 -> {
                    likeTheme(context, themeId, onFinish, retryCount + 2)
                }

                response.isSuccessful -> "success"

                else -> {
                    val code = response.code()
                    val responseError = response.errorBody()?.string()
                    logMessage("code:$code=> Response: $responseError")
                    null
                }
            }
        } catch (e: Exception) {
            logMessage("Error while LikeTheme: ${e.message}")
            onFinish(e.message ?: ("code:=> " + "Unknown error occurred"))
            return null
        }
    }
}
