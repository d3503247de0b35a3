package com.welrovan.smart.android.dytheme.api

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import androidx.core.content.edit
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.db.InitResult
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.news.trends.TrendsApiFactory
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

object DyApiService {
    internal var apiService: INetworkService? = null

    private var isAppUpdateInProgress: Boolean = false
    private var isReinititalizing: Boolean = false

    fun updateAppVersion(context: Context, appVersion: Int) {
        if (!context.isNetworkAvailable()) return
        // Without a client, one is built from the stored uuid. An empty uuid means no client can
        // be built yet, so the update is skipped.
        if (apiService == null) {
            logMessage("updateAppVersion:Api client not initialized waiting to initialize", true)
            val pref = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
            val uuid = pref.getString("uuid", "")
            if (uuid.isNullOrEmpty()) {
                logMessage("updateAppVersion:Api client not initialized because no uuid generated", true)
                return
            }
            initClient(uuid, context)
        }
        if (apiService == null) {
            logMessage("updateAppVersion:Api client not initialized yet to update", true)
            return
        }
        try {
            GlobalScope.launch(Dispatchers.IO) {
                updateAppVersionWork(appVersion, context)
            }
        } catch (e: Exception) {
            isAppUpdateInProgress = false
        }
    }

    /**
     * The flag stops overlapping runs, and every path that gets past the check clears it again at
     * the end.
     */
    private suspend fun updateAppVersionWork(versionCode: Int, context: Context) {
        if (isAppUpdateInProgress) return
        isAppUpdateInProgress = true
        var token = ""
        // Runs without cancellation so the token lookup and the 5 s wait both finish before the
        // request. A failed lookup leaves the token as "".
        withContext(NonCancellable) {
            try {
                token = getToken() ?: ""
            } catch (e: Exception) {
            }
            delay(5000)
        }
        try {
            apiService?.updateAppVersion(versionCode, token, toBase64(BuildConfig.VERSION_NAME), toBase64(BuildConfig.APPLICATION_ID))?.let {
                if (it.code() == 401 && resetClient(context)) {
                    updateAppVersionWork(versionCode, context)
                    return
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        isAppUpdateInProgress = false
    }

    /**
     * Returns null on success and a message for the user otherwise. retryCount limits
     * re-initialisation to two attempts before giving up.
     */
    suspend fun reportContent(context: Context, id: Int, type: TagType, reason: String, additionalNotes: String, retryCount: Int = 0): String? {
        if (!context.isNetworkAvailable()) return "No Internet connection"
        if (retryCount >= 2) {
            logMessage("reportContent:Retry attempts exceeded, Please try again")
            return "Retry attempts exceeded, Please try again"
        }
        if (apiService != null) {
            try {
                val result = apiService!!.report(toBase64(id.toString()), toBase64(if (type == TagType.Theme) "theme" else "wallpaper"), toBase64(reason), toBase64(additionalNotes))
                if (result.code() == 403) return "emptyList()"
                if (!result.isSuccessful()) {
                    if (result.code() >= 400) {
                        // The error message is taken from the JSON "message" field. If the body is
                        // not JSON, this falls through to the generic error.
                        result.errorBody()?.string()?.let {
                            try {
                                return JSONObject(it).getString("message") ?: "Unknown Error, Please try later"
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }
                    return "Unknown Error, Please try later"
                } else {
                    val body = result.body()
                    val bodyS = body?.string() ?: "{}"
                    logMessage("code:" + result.code() + "=> Response: " + bodyS)
                    return null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // With no client yet, this initialises one and calls itself with retryCount + 1.
            delay(500)
            val result = init(context)
            if (result != InitResult.SUCCESS) {
                return "Error initializing"
            }
            return reportContent(context, id, type, reason, additionalNotes, retryCount + 1)
        }
        return "Unknown Error, Please try later"
    }

    /**
     * Returns null when nothing could be fetched, "" when the response has no country code, and
     * the code otherwise.
     */
    suspend fun loadCountry(editor: SharedPreferences.Editor): String? {
        val jsonData = loadJSON()
        if (jsonData == null) return null
        var countryCode = ""
        // Two response shapes are handled: with an "ip" key the code is in "countrycode",
        // otherwise in "country"."iso_code". The latter throws if "country" is missing.
        if (jsonData.has("ip")) {
            countryCode = jsonData.optString("countrycode", "") ?: ""
        } else {
            val jsonCountry = jsonData.getJSONObject("country")
            countryCode = jsonCountry.optString("iso_code", "")
        }
        val isIndia = countryCode.uppercase(Locale.ROOT) == "IN"
        if (countryCode.isNotEmpty()) {
            val dialingCode = TrendsApiFactory.getDialCode(countryCode)
            editor.putBoolean("isIndia", isIndia)
                .putString("dialing_code", dialingCode)
                .putString("countryCode", countryCode)
            // Each shape is stored under its own key, so one never overwrites the other.
            if (jsonData.has("ip")) {
                editor.putString("ip_data2", jsonData.toString())
            } else {
                editor.putString("ip_data", jsonData.toString())
            }
            editor.commit()
        }
        try {
            if (countryCode.isNotEmpty()) {
                // Subscribes to a messaging topic named after the country code. Failures are
                // ignored.
                subscribe(countryCode)
            }
        } catch (_: Exception) {
        }
        return countryCode
    }

    private suspend fun loadJSON(): JSONObject? = withContext(Dispatchers.IO) {
        fetchCountry?.loadJSON()
    }

    /**
     * The input is trimmed first, and NO_WRAP keeps line breaks out of the result. For example,
     * "abc" becomes "YWJj".
     */
    internal fun toBase64(value: String): String {
        return Base64.encodeToString(value.trim().toByteArray(Charsets.UTF_8), Base64.NO_WRAP).trim()
    }

    internal suspend fun getToken(): String? {
        try {
            return FirebaseMessaging.getInstance().token.await()
        } catch (_: Exception) {
        }
        return null
    }

    fun subscribeFirebase(code: String) {
        GlobalScope.launch(Dispatchers.IO) {
            subscribe(code)
        }
    }

    internal suspend fun subscribe(code: String) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(code).await()
        } catch (e: Exception) {
            return
        }
        try {
            Log.d("TAG", "Subscribed for country $code")
        } catch (_: Exception) {
        }

    }

    fun unsubscribe(code: String) {
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(code)
            Log.d("TAG", "Unsubscribed for country $code")
        } catch (_: Exception) {
        }
    }

    private fun isGooglePlayServicesAvailable(context: Context): Boolean {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        } catch (_: Exception) {
        }
        return false
    }

    /**
     * If another reset is already running, this waits 4 s and reports whether a client exists by
     * then, rather than starting a second reset.
     */
    private suspend fun resetClient(context: Context): Boolean {
        if (isReinititalizing) {
            delay(4000)
            return apiService != null
        }
        apiService = null
        val pref = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
        // Committed synchronously, so the stored uuid is already empty by the time init runs.
        pref.edit(commit = true) {
            putString("uuid", "")
        }
        isReinititalizing = true
        val res = init(context, 0)
        logMessage("Re-Initializing result:=> $res")
        isReinititalizing = false
        return res == InitResult.SUCCESS
    }
}
