package com.welrovan.smart.android.dytheme.api

import android.content.Context
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.InitResult
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.utils.convertMillisToISO8601
import com.welrovan.smart.android.dytheme.utils.toDyTheme
import org.json.JSONObject

object DyApiService {
    lateinit var database: DyThemesDatabase
    private var apiService: INetworkService? = null

    // Fetches themes from the network, stores them locally, and retries or reports errors.
    suspend fun getThemes(
        context: Context,
        page: Int,
        lastLocalTime: Long,
        onFinish: suspend (List<DyThemeEntity>, Int, String?) -> Unit,
        retryCount: Int
    ) {
        if (!context.isNetworkAvailable()) {
            onFinish(emptyList(), 1, "Themes=> No Internet connection")
            return
        }
        // Each init or 401 reset adds 1, so this allows at most two attempts.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish(emptyList(), 1, "Themes=> Retry attempts exceeded, Please try again")
            return
        }

        if (apiService == null) {
            val result = init(context)
            if (result != InitResult.SUCCESS)
                // If init does not succeed, this returns without calling onFinish, so the caller
                // gets no callback.
                return
            else getThemes(
                context,
                page,
                lastLocalTime,
                onFinish,
                retryCount + 1
            )
            return
        }

        try {
            val date = lastLocalTime.convertMillisToISO8601()
            logMessage("date:$date", print = true)

            val response = apiService!!.getRecentThemes(page, date)
            if (response.code() == 403) {
                // Adding 2 pushes retryCount to the cap, so a 403 gets no second request; the next
                // call only reports "Retry attempts exceeded".
                getThemes(context, page, lastLocalTime, onFinish, retryCount + 2)
                return
            }
            if (response.isSuccessful) {
                val themes = ArrayList<DyThemeEntity>()

                // A null body parses as "{}", so getJSONArray("themes") throws and the catch
                // reports the JSON error through onFinish.
                val jsonResponse = JSONObject(
                    response.body()?.string() ?: "{}"
                )
                jsonResponse.optInt("total")
                jsonResponse.optInt("page")
                // This is 0 when "totalPages" is absent.
                val pageNo2 = jsonResponse.optInt("totalPages")
                val themesArray = jsonResponse.getJSONArray("themes")

                logMessage(
                    "themes: ${page} code:${response.code()}=> Response: ${themesArray.length()}"
                )
                for (i in 0 until themesArray.length()) {
                    val jsonObject = themesArray.optJSONObject(i)
                    jsonObject?.let {
                        val theme = it.toDyTheme(1)
                        themes.add(theme)
                    }
                }

                val dao = database.dyThemesDao()
                val insert = themes.map {
                    val (theme, key) = dao.upsert(it)

                    it.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, it.packageName)

                    // Downloads, liked and the copy apply only when upsert gives a non-negative
                    // first value; otherwise the parsed entity is passed on as is.
                    if (theme >=0){
                        it.downloads = key
                        it.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, theme)
                        it.copy(theme)

                    } else it

                }.filter {
                    it.status == 1
                }
                onFinish(insert, pageNo2, null)
                return
            } else if (response.code() == 401) {
                // Unauthorized: reset the client and retry
                val result = resetClient(context)
                // If the reset fails, onFinish is not called.
                if (result)
                    getThemes(context, page, lastLocalTime, onFinish, retryCount + 1)
                return

            } else {
                val code = response.code()
                logMessage("code:$code=> Response: ${response.errorBody()?.string()}")
            }
        } catch (e: Exception) {
            logMessage("Error while loading getThemes: ${e.message}")

            onFinish(emptyList(), 1, e.message ?: " Unknown error occurred")
            return
        }

        // This is reached only for failed responses other than 401 and 403.
        onFinish(emptyList(), 1, "code=> Unknown error occurred")
    }

}
