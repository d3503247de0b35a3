package com.welrovan.smart.android.dytheme.api

import android.content.Context
import android.os.Build
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

object DyApiService {

    private val LOG_TAG = "DyApiService"

    private const val BASE_URL = "https://themes-api.example"

    private const val BASE_ENDPOINT = "$BASE_URL/javaapi/app/v1/"
    private const val APP_CONFIG = "GameZop"

    /**
     * Devices below API 25 (N_MR1) use plain http on the default port; newer ones use https on
     * port 8443.
     */
    val BASE_FILE_URL =
        (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) "http://files-host.example" else "https://files-host.example:8443")

    private val isLegacyDevice = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
    private const val MAX_RETRY = 2
    /**
     * Starts at 0, so until a client has been built the age check in shouldRecreateClient is
     * always true.
     */
    internal var clientIntTime = 0L

    fun isInitialized() = apiService != null

    internal var apiService: INetworkService? = null
    internal var initializing = false
    internal var errorCount = 0
    internal var errorOnIntercept = false
    internal lateinit var database: DyThemesDatabase
    private var isReinititalizing = false
    var isAppUpdateInProgress = false

    fun getDatabase(context: Context): DyThemesDatabase {

        if (!::database.isInitialized) {
            database = DyThemesDatabase.getDatabase(context)
        }
        return database
    }

    // The client is rebuilt after 30 minutes or once an interceptor error was seen
    private fun shouldRecreateClient(): Boolean {
        // 1 * 60 * 1000 * 30 = 1,800,000 ms.
        return System.currentTimeMillis() - clientIntTime > 1 * 60 * 1000 * 30 || errorOnIntercept
    }

    fun initDy(context: Context) {
        // A second call while a build is running is dropped. An existing client is kept unless it
        // is older than 30 minutes or an interceptor error was flagged.
        if (initializing) return
        if (apiService != null) {
            if (!shouldRecreateClient()) {
                return
            }
        }
        // Runs in the background and returns at once, so the caller cannot tell when or whether
        // the client is ready.
        GlobalScope.launch(Dispatchers.IO) {
            initDyJob(context)
        }

    }

    suspend fun initAct(
        context: Context

    ): Boolean {
        if (!::database.isInitialized) {
            database = DyThemesDatabase.getDatabase(context)
        }


        // Waits one fixed 3 s and does not loop. If the client is still missing or stale
        // afterwards, this call starts its own build.
        if (initializing) {
            logMessage("Already Initializing wait")
            delay(3000)

        }
        if (apiService != null) {
            if (!shouldRecreateClient()) {
                return true
            }
        }
        return withContext(Dispatchers.IO) {
            return@withContext initActJob(context)
        }
    }

    suspend fun findFileSize(urlString: String): Long {
        return withContext(Dispatchers.IO) {
            return@withContext findFileSizeJob(urlString)
        }
    }

    suspend fun downloadFile(
        url: String, file: File, downloadProgressFun: (Long, Long) -> Unit,
        onDone: (Boolean) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            downloadFileJob(
                url, onDone, file, downloadProgressFun
            )

        }
    }

    suspend fun updateFirebaseToken(
        context: Context,
        token: String,
        retryCount: Int = 0
    ): String? {
        // Being offline and running out of retries both set pendingTokenUpdate, so the update can
        // be retried later. A missing client returns without touching the flag.
        if (!context.isNetworkAvailable()) {
            val pref = context.getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE)
            with(pref.edit()) {
                putBoolean(Keys.pendingTokenUpdate, true)
                apply()
            }
            return "No Internet connection"
        }
        if (retryCount >= MAX_RETRY) {
            logMessage("updateToken:Retry attempts exceeded, Please try again")
            val pref = context.getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE)
            with(pref.edit()) {
                putBoolean(Keys.pendingTokenUpdate, true)
                apply()
            }
            return "UpdateToken:Retry attempts exceeded, Please try again"
        }
        if (apiService == null) {
            logMessage("updateToken:Api client not initialized yet to update $token")

            return "Not initialized yet"
        }


        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode is truncated to Int, keeping only its lower 32 bits.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
            val res = apiService!!.updateUser(
                versionCode,
                token.toBase64()
            )
            when {
                // Any non-null return means failure. A 403 therefore leaves pendingTokenUpdate as
                // it was.
                res.code() == 403 -> {
                    "emptyList()"
                }

                // Null is the success value, and only this branch clears pendingTokenUpdate.
                res.isSuccessful -> {

                    val body = res.body()?.string() ?: "{}"
                    logMessage("code:${res.code()}=> update Token Response: $body")
                    val pref = context.getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE)
                    with(pref.edit()) {
                        putBoolean(Keys.pendingTokenUpdate, false)
                        apply()
                    }
                    null
                }

                else -> {
                    if (res.code() >= 400) {
                        val error = res.errorBody()?.string()
                        error?.let {
                            logMessage("code:${res.code()}=> Error Token Response: $error")
                            // This return leaves updateFirebaseToken itself, so the server's
                            // "message" field is used when the error body parses. A body without
                            // that key throws JSONException and falls back to the generic text.
                            return try {
                                val data = JSONObject(it)
                                data.getString("message") ?: "Unknown Error, Please try later"

                            } catch (e: JSONException) {
                                e.printStackTrace()
                                "Unknown Error, Please try later"
                            }
                        }
                    }
                    "Unknown Error, Please try later"
                }

            }
        } catch (e: Exception) {
            "Unknown Error, Please try later"
        }
    }

    /**
     * Returns null on success, otherwise a message describing why the upload did not happen.
     */
    private suspend fun updateUserInfo(
        context: Context,
        retryCount: Int = 0
    ): String? {
        if (!context.isNetworkAvailable()) {
            return "No Internet connection"
        }
        if (retryCount >= MAX_RETRY) {
            logMessage("updateToken:Retry attempts exceeded, Please try again")
            return "UpdateToken:Retry attempts exceeded, Please try again"
        }
        if (apiService == null) {
            return "Client Not initialized yet"
        }

        return try {
            val pref = context.getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE)
            var ipData = pref.getString(Keys.ipData, null)
            // loadCountry gets the open editor, then ipData is read again. If it is still null, no
            // request is sent.
            if (ipData.isNullOrEmpty()) {
                with(pref.edit()) {
                  loadCountry(this)
                    ipData = pref.getString(Keys.ipData, null)
                }
            }
            if (ipData == null) return "No User Data"

            val data = JSONObject(ipData)
            // A missing location object yields 0.0 for both coordinates.
            val (latitude, longitude) = data.optJSONObject("location")?.let { location ->
                location.optDouble("latitude", 0.0) to location.optDouble("longitude", 0.0)
            } ?: (0.0 to 0.0)

            val cityOption: JSONObject? = data.optJSONObject("city")
            var city = cityOption?.getName() ?: ""

            var state = ""
            val statesJson = data.optJSONArray("subdivisions")
            // Only the first subdivision is used as the state.
            if ((statesJson?.length() ?: 0) > 0) {
                statesJson?.getJSONObject(0)?.getName()?.let {
                    state = it
                }
            }

            // A coordinate of exactly 0.0 is sent as an empty string, the same as a missing one.
            val latStr = if (latitude != 0.0) latitude.toString() else ""
            val longStr = if (longitude != 0.0) longitude.toString() else ""
            val country =
                pref.getString(Keys.countryCode, "") ?: return "No CountryCode"

            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
            val firebaseToken = getToken() ?: ""
            val res = apiService!!.updateUserInfo(
                versionCode,
                firebaseToken.toBase64(),
                latStr.toBase64(),
                longStr.toBase64(),
                city.toBase64(),
                state.toBase64(),
                country.toBase64()
            )
            when {
                res.code() == 403 -> {
                    "Error in updating user Info"
                }

                res.isSuccessful -> {
                    val body = res.body()?.string() ?: "{}"
                    logMessage("code:${res.code()}=> update Token Response: $body")
                    // On success both the token flag and the user-info flag are cleared, since
                    // this request also carries the token.
                    with(pref.edit()) {

                        putBoolean(Keys.pendingTokenUpdate, false)
                        putBoolean(Keys.pendingUserInfoUpload, false)
                        apply()

                    }
                    null
                }

                // Only a 400 has its error body parsed here. Other codes get the generic message,
                // unlike the token update, which parses any code of 400 or above.
                res.code() == 400 -> {
                    val error = res.errorBody()?.string()
                    error?.let {
                        return try {
                            val data = JSONObject(it)
                            data.getString("message") ?: "Unknown Error, Please try later"

                        } catch (e: JSONException) {
                            e.printStackTrace()
                            "Unknown Error, Please try later"
                        }
                    }
                    "Unknown Error, Please try later"
                }

                else -> {
                    "Unknown Error, Please try later"
                }

            }
        } catch (e: Exception) {
            "Unknown Error, Please try later"
        }
    }



}
