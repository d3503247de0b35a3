package com.welrovan.smart.android.dytheme.api

import android.content.Context
import android.os.Build
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.db.InitResult
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.model.TrendingItem
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Retrofit

/**
 * Holds one shared client state for the process; initClient replaces it, and init and getTrending
 * read it.
 */
object DyApiService {

    private const val APP_PACKAGE = "YOUR_APP_PACKAGE"

    private var apiService: INetworkService? = null
    private var errorCount: Int = 0
    private var errorOnIntercept: Boolean = false
    private var clientIntTime: Long = 0

    private val isLegacyDevice: Boolean = Build.VERSION.SDK_INT < 24

    /**
     * Picks the first of en, de, fr, es present in "names". Gives "" when "names" is absent or no
     * listed language is found.
     */
    fun JSONObject.getName(): String {
        return optJSONObject("names")?.let { names ->
            runCatching {
                when {
                    names.has("en") -> names.optString("en", "")
                    names.has("de") -> names.optString("de", "")
                    names.has("fr") -> names.optString("fr", "")
                    names.has("es") -> names.optString("es", "")
                    else -> ""
                }
            }.getOrDefault("")
        }.orEmpty()
    }

    /**
     * Runs init on the IO dispatcher and discards its InitResult.
     */
    fun updateUser(context: Context) {
        GlobalScope.launch(Dispatchers.IO) {
            init(context)
        }
    }

    private fun initClient(uuid: String, context: Context) {
        errorCount = 0
        // Below API 24, LegacyNetworkApi is used instead of Retrofit. That path returns before
        // clientIntTime and errorOnIntercept are reset.
        if (isLegacyDevice) {
            apiService = LegacyNetworkApi(uuid)
            return
        }
        apiService = NetworkApi(
            Retrofit.Builder()
                .baseUrl("https://api.example/v1/")
                .client(
                    OkHttpClient.Builder()
                        .addInterceptor(DyInterceptor(context, uuid))
                        .apply {
                            connectTimeout(30, TimeUnit.SECONDS)
                                .writeTimeout(30, TimeUnit.SECONDS)
                                .readTimeout(40, TimeUnit.SECONDS)
                        }.build()
                )
                .build()
                .create(IDyApiService::class.java)!!
        )
        clientIntTime = System.currentTimeMillis()
        errorOnIntercept = false
    }

    private suspend fun init(context: Context, retryCount: Int = 0): InitResult {
        if (!isNetworkAvailable(context)) {
            return InitResult.DISABLE
        }

        // Caps the recursion. A null client or code 201 adds 1 and a 403 adds 2, so 0 → 2 → 4
        // stops after two 403s.
        if (retryCount >= 4) {
            logMessage("Retry attempts exceeded, Please try again")
            return InitResult.SERVICE_FAILED
        }

        logMessage("Init: $context")
        val key = if (DebugUtil.isDebug())
            "YOUR_DEBUG_KEY" else "YOUR_RELEASE_KEY"
        val encryptedAuthKey = context.packageName.Hmac(key)
        when (val response = apiService?.init(APP_PACKAGE, encryptedAuthKey)) {
            null -> {
                // With no client yet, it is built from the signing key. A later 201 rebuilds it
                // with the server token.
                initClient(key, context)
                return init(context, retryCount + 1)
            }

            else -> {
                try {
                    if (response.code() == 403) {
                        return init(context, retryCount + 2)
                    }
                    if (response.isSuccessful) {
                        // An empty body parses as "{}", so "code" defaults to 0 and init returns
                        // BUSINESS_DISABLE.
                        val setting = JSONObject(response.body()?.string() ?: "{}")
                        logMessage("Setting=>${setting.toString(2)}")
                        return when (setting.optInt("code", 0)) {
                            201 -> {
                                initClient(setting.optString("token"), context)
                                return init(context, retryCount + 1)
                            }

                            // In debug builds, code 202 still succeeds, but the stored configs are
                            // left unchanged.
                            202 -> if (!DebugUtil.isDebug()) {
                                // "configs_context" holds JSON text, so it is parsed a second
                                // time. A missing "search_bar" stores 0.
                                val configs = JSONObject(setting.optString("configs_context", "{}"))
                                DbSource.db.configsDao().setConfigs(configs.optInt("search_bar", 0))
                                InitResult.SUCCESS
                            } else InitResult.SUCCESS

                            else -> InitResult.BUSINESS_DISABLE
                        }
                    }
                    return InitResult.SERVICE_FAILED
                } catch (e: Exception) {
                    logMessage("Error on init: ${e.message}")
                    return InitResult.SERVICE_FAILED
                }
            }
        }
    }

    suspend fun getTrending(
        context: Context,
        tagType: TagType,
        retryCount: Int = 0,
    ): List<TrendingItem> {
        if (!isNetworkAvailable(context)) {
            return emptyList()
        }

        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again getTrending")
            return emptyList()
        }
        // Without a client, this runs a full init and then retries once only on SUCCESS.
        val service = apiService ?: return when (init(context)) {
            InitResult.SUCCESS -> getTrending(
                context,
                tagType,
                retryCount + 1
            )

            else -> emptyList()
        }
        try {
            val response = service.getTrending(tagType.name.uppercase())
            when {
                // A 403 moves retryCount to at least 2, so the recursive call returns empty
                // without another request.
                response.code() == 403 -> return getTrending(
                    context,
                    tagType,
                    retryCount + 2
                )

                response.isSuccessful -> {
                    val result =
                        JSONArray(response.body()?.string() ?: "[]")
                    return mutableListOf<TrendingItem>().apply {
                        logMessage("Trending=>${result.toString(2)}")
                        // Non-object elements and entries that throw JSONException are skipped, so
                        // one bad item does not empty the list.
                        for (i in 0 until result.length()) {
                            val item =
                                result.optJSONObject(i) ?: continue
                            try {
                                add(TrendingItem.fromJSON(item, tagType))
                            } catch (e: JSONException) {
                                // skip malformed entries
                            }
                        }
                    }
                }

                else -> return emptyList()
            }
        } catch (e: Exception) {
            logMessage("Error while loading getTrending: ${e.message}")
            return emptyList()
        }
    }

}
