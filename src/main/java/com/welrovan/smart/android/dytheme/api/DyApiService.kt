/*
 * Registers the device with the themes backend, keeps one client in apiService, and turns server
 * JSON for themes, wallpapers, trending items, categories and master data into entities, upserting
 * them locally before returning those with status 1. Most loaders share one path: check
 * connectivity, stop at the retry cap, call init when apiService is null, add 2 to the retry count
 * on 403, and on 401 call resetClient and add 1. The lateinit database must be set through
 * getDatabase or initAct first. The uuid, country, IP data and pending flags live in
 * SharedPreferences.
 */
package com.welrovan.smart.android.dytheme.api

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import androidx.core.content.edit
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.welrovan.smart.android.BuildConfig
import com.welrovan.smart.android.common.Crash
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.InitResult
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoriesEntity
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.model.TrendingItem
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.utils.byShift
import com.welrovan.smart.android.dytheme.utils.convertMillisToISO8601
import com.welrovan.smart.android.dytheme.utils.parseTimeToMs
import com.welrovan.smart.android.dytheme.utils.toCategoriesEntity
import com.welrovan.smart.android.dytheme.utils.toCreatedTime
import com.welrovan.smart.android.dytheme.utils.toDyTheme
import com.welrovan.smart.android.dytheme.utils.toDyWallpaper
import com.welrovan.smart.android.dytheme.utils.toTime
import com.welrovan.smart.android.dytheme.utils.toValidBaseFileUrl
import com.welrovan.smart.android.news.trends.TrendsApiFactory
import java.io.File
import java.security.cert.CertPathValidatorException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Retrofit

/**
 * Holds all its state in one object, so every caller shares the same client, flags and database
 * handle.
 */
object DyApiService {

    private val LOG_TAG = "DyApiService"

    /**
     * Read again on every access, so it always reflects BuildConfig.DY_DOMAIN. trimEnd('/') drops
     * any trailing slashes, so a domain given as host/ or host// becomes host, and each path built
     * on it gets exactly one separator.
     */
    private val BASE_URL get() = BuildConfig.DY_DOMAIN.trimEnd('/')

    /**
     * Retrofit's baseUrl rejects a URL whose path does not end in '/', so this endpoint keeps the
     * trailing slash that the relative service paths resolve against. Both initClient and the
     * registration path in init build their Retrofit instances on it.
     */
    internal val BASE_ENDPOINT get() = "$BASE_URL/javaapi/app/v1/"
    /**
     * Name of the SharedPreferences file that holds the pending-token flag and the country data.
     * init and the top-item loaders open the same file through its literal name.
     */
    private const val APP_CONFIG = "GameZop"

    /**
     * The file host, used until the master data names the server's storage URL.
     */
    val BASE_FILE_URL get() =
        "$BASE_URL/files/"

    /**
     * Retry cap shared by most loaders: a call with retryCount 0 or 1 goes ahead, and 2 or more
     * stops. Since a 403 adds 2, a first call that gets a 403 recurses once, and that recursion
     * returns the failure result at once. init reuses the cap for its attempts.
     */
    private const val MAX_RETRY = 2
    /**
     * Wall-clock time in milliseconds at which initClient last built the Retrofit client.
     * shouldRecreateClient compares it with the current time to decide whether the client is
     * stale.
     */
    internal var clientIntTime = 0L

    /**
     * True once either initClient branch has stored a client. resetClient and initActJob set
     * apiService back to null, so this can turn false again.
     */
    fun isInitialized() = apiService != null

    /**
     * The single client that every endpoint call goes through. Null means the device is not
     * registered or the client is being rebuilt. Most public loaders react to null by calling init
     * and then retrying with retryCount + 1.
     */
    internal var apiService: INetworkService? = null
    /**
     * Guard held by init for one registration attempt. Concurrent callers of init, initAct and the
     * master loaders wait a fixed delay instead of starting a second attempt. Every return path in
     * init clears it, and dispose clears it too.
     */
    internal var initializing = false
    /**
     * Reset to 0 by initClient whenever a new client is built.
     */
    internal var errorCount = 0
    /**
     * When true, shouldRecreateClient reports the client as stale whatever its age. initClient
     * clears it after building a fresh Retrofit client.
     */
    internal var errorOnIntercept = false
    /**
     * Shared by every loader that upserts results. It must be assigned through getDatabase or
     * initAct first, because reading an unassigned lateinit property throws
     * UninitializedPropertyAccessException. Most loaders catch that exception and turn it into an
     * empty result.
     */
    internal lateinit var database: DyThemesDatabase
    /**
     * Set only while resetClient runs its init call. A second resetClient arriving in that window
     * waits instead of clearing the uuid and client again.
     */
    private var isReinititalizing = false
    /**
     * Guard for updateAppVersionWork: a call that finds it true returns at once, so only one
     * version report runs at a time.
     */
    var isAppUpdateInProgress = false

    fun getDatabase(context: Context): DyThemesDatabase {

        // Assigns the database once. Later calls return the same instance without asking
        // DyThemesDatabase again.
        if (!::database.isInitialized) {
            database = DyThemesDatabase.getDatabase(context)
        }
        return database
    }

    // The client is rebuilt after 30 minutes or once an interceptor error was seen
    private fun shouldRecreateClient(): Boolean {
        // 1 * 60 * 1000 * 30 is 1,800,000 ms. Example: a client built at clientIntTime T is still
        // fresh at T + 1,800,000 and stale at T + 1,800,001. The check uses the wall clock, so
        // changing the device time shifts the window.
        return System.currentTimeMillis() - clientIntTime > 1 * 60 * 1000 * 30 || errorOnIntercept
    }

    fun initDy(context: Context) {
        // Returns without doing anything while a registration is running, and also while a client
        // exists that is younger than 30 minutes and not flagged. Repeated calls therefore cost
        // nothing.
        if (initializing) return
        if (apiService != null) {
            if (!shouldRecreateClient()) {
                return
            }
        }
        // Fire-and-forget: the work runs on GlobalScope with the IO dispatcher, so it outlives the
        // caller and returns no result. Use initAct to wait for the outcome.
        GlobalScope.launch(Dispatchers.IO) {
            initDyJob(context)
        }

    }

    suspend fun initAct(
        context: Context

    ): Boolean {
        // initAct also sets up the database, so a caller that awaits it can use the loaders
        // afterwards without calling getDatabase.
        if (!::database.isInitialized) {
            database = DyThemesDatabase.getDatabase(context)
        }


        // Waits once for 3 seconds when another registration is running, rather than polling. If
        // that attempt has not finished by then, the code below still goes ahead, and init sees
        // initializing and waits again.
        if (initializing) {
            logMessage("Already Initializing wait")
            delay(3000)

        }
        // A fresh client returns true at once, without switching dispatchers.
        if (apiService != null) {
            if (!shouldRecreateClient()) {
                return true
            }
        }
        // initActJob drops a stale client and runs init on the IO dispatcher. The result is true
        // only when init reports SUCCESS.
        return withContext(Dispatchers.IO) {
            return@withContext initActJob(context)
        }
    }

    suspend fun findFileSize(urlString: String): Long {
        // Runs the blocking HEAD request of findFileSizeJob on the IO dispatcher. The result is -1
        // whenever no length is known.
        return withContext(Dispatchers.IO) {
            return@withContext findFileSizeJob(urlString)
        }
    }

    suspend fun downloadFile(
        url: String, fileToSave: File, onProgress: (Long, Long) -> Unit,
        onDownloaded: (Boolean) -> Unit
    ) {
        // Streams the download on the IO dispatcher. onProgress and onDownloaded are invoked on
        // that IO thread, not on the caller's thread, so UI code must switch threads itself.
        withContext(Dispatchers.IO) {
            downloadFileJob(
                url, onDownloaded, fileToSave, onProgress
            )

        }
    }

    suspend fun updateFirebaseToken(
        context: Context,
        token: String,
        retryCount: Int = 0
    ): String? {
        // Returns null on success and a message otherwise. With no connection the token is not
        // sent, but the pending-token flag is set to true so that a later registration round can
        // resend it.
        if (!context.isNetworkAvailable()) {
            val pref = context.getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE)
            with(pref.edit()) {
                putBoolean(Keys.pendingTokenUpdate, true)
                apply()
            }
            return "No Internet connection"
        }
        // The same flag is set when the cap is reached. Nothing in this method increments
        // retryCount, so the cap only applies to the value the caller passes in.
        if (retryCount >= MAX_RETRY) {
            logMessage("updateToken:Retry attempts exceeded, Please try again")
            val pref = context.getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE)
            with(pref.edit()) {
                putBoolean(Keys.pendingTokenUpdate, true)
                apply()
            }
            return "UpdateToken:Retry attempts exceeded, Please try again"
        }
        // Unlike the loaders, this does not call init. It reports the missing client and leaves
        // the pending flag unchanged.
        if (apiService == null) {
            logMessage("updateToken:Api client not initialized yet to update $token")

            return "Not initialized yet"
        }


        return try {
            // The version code comes from PackageManager. On API 28 and above longVersionCode is
            // narrowed to Int, and older devices use the deprecated versionCode field.
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
            // The token is sent base64-encoded through toBase64, which trims it first.
            val res = apiService!!.updateUser(
                versionCode,
                token.toBase64()
            )
            when {
                // A 403 returns a fixed marker string. Being non-null, it counts as a failure
                // under this method's convention, and the pending flag stays as it was.
                res.code() == 403 -> {
                    "emptyList()"
                }

                // Only a successful response clears the pending-token flag. The body is read just
                // for logging.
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
                    // For 400 and above, the message field of the error body becomes the result.
                    // If the body is not JSON or has no message field, getString throws
                    // JSONException and the generic text is returned. Example: an error body of
                    // {"message":"Invalid token"} yields Invalid token.
                    if (res.code() >= 400) {
                        val error = res.errorBody()?.string()
                        error?.let {
                            logMessage("code:${res.code()}=> Error Token Response: $error")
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

    private suspend fun updateUserInfo(
        context: Context,
        retryCount: Int = 0
    ): String? {
        // Sends the device's location fields and Firebase token to the server. It returns null on
        // success and a message otherwise, and unlike updateFirebaseToken it sets no pending flag
        // when offline.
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
            // The IP lookup is reused from preferences. Only when it is missing or empty does
            // loadCountry run with an editor on the same file, after which the key is read again.
            val pref = context.getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE)
            var ipData = pref.getString(Keys.ipData, null)
            if (ipData.isNullOrEmpty()) {
                with(pref.edit()) {
                  loadCountry(this)
                    ipData = pref.getString(Keys.ipData, null)
                }
            }
            // If the lookup still gave nothing, there is no user data to upload.
            if (ipData == null) return "No User Data"

            val data = JSONObject(ipData)
            // A missing location object or missing coordinates fall back to 0.0, which the code
            // below treats as unknown.
            val (latitude, longitude) = data.optJSONObject("location")?.let { location ->
                location.optDouble("latitude", 0.0) to location.optDouble("longitude", 0.0)
            } ?: (0.0 to 0.0)

            val cityOption: JSONObject? = data.optJSONObject("city")
            // getName picks the English name first, then German, French and Spanish. A city
            // without names gives an empty string.
            var city = cityOption?.getName() ?: ""

            var state = ""
            // Only the first subdivision is used as the state. An absent or empty array leaves the
            // state empty.
            val statesJson = data.optJSONArray("subdivisions")
            if ((statesJson?.length() ?: 0) > 0) {
                statesJson?.getJSONObject(0)?.getName()?.let {
                    state = it
                }
            }

            // A coordinate of exactly 0.0 is sent as an empty string. Example: latitude 12.5 and
            // longitude 0.0 send 12.5 and an empty value.
            val latStr = if (latitude != 0.0) latitude.toString() else ""
            val longStr = if (longitude != 0.0) longitude.toString() else ""
            // getString returns the empty default when the key is absent, so a missing country is
            // sent as an empty string rather than stopping here.
            val country =
                pref.getString(Keys.countryCode, "") ?: return "No CountryCode"

            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
            // A failed token lookup sends an empty token instead of aborting.
            val firebaseToken = getToken() ?: ""
            // Every field is trimmed and base64-encoded, including empty ones. The base64 form of
            // an empty string is itself empty.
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
                // A 403 is reported as a failure without touching the pending flags.
                res.code() == 403 -> {
                    "Error in updating user Info"
                }

                // Success clears both the pending-token flag and the pending-user-info flag in one
                // apply.
                res.isSuccessful -> {
                    val body = res.body()?.string() ?: "{}"
                    logMessage("code:${res.code()}=> update Token Response: $body")
                    with(pref.edit()) {

                        putBoolean(Keys.pendingTokenUpdate, false)
                        putBoolean(Keys.pendingUserInfoUpload, false)
                        apply()

                    }
                    null
                }

                // Unlike updateFirebaseToken, only a 400 has its message field read. Other error
                // codes get the generic text.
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





    /**
     * Sends the app version in the background. With no client, it builds one straight from the
     * stored uuid through initClient, with no network registration. Without a stored uuid it gives
     * up, since only init can create one.
     */
    fun updateAppVersion(context: Context, appVersion: Int) {
        if (!context.isNetworkAvailable()) return
        if (apiService == null) {
            logMessage("updateAppVersion:Api client not initialized waiting to initialize", true)
            // The uuid lives in the dyThemeApp preferences file. init writes it after a successful
            // registration and resetClient clears it.
            val pref = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
            val uuid = pref.getString("uuid", "")
            if (uuid.isNullOrEmpty()) {
                logMessage("updateAppVersion:Api client not initialized because no uuid generated", true)
                return
            }
            initClient(uuid, context)
        }
        // Checks again, because initClient is skipped when no uuid exists.
        if (apiService == null) {
            logMessage("updateAppVersion:Api client not initialized yet to update", true)
            return
        }
        try {
            // The request runs on GlobalScope, so this method returns before the server is
            // contacted.
            GlobalScope.launch(Dispatchers.IO) {
                updateAppVersionWork(appVersion, context)
            }
        } catch (e: Exception) {
            isAppUpdateInProgress = false
        }
    }

    private suspend fun updateAppVersionWork(versionCode: Int, context: Context) {
        // Check-and-set guard: calls that overlap with a report in flight are dropped, not queued.
        if (isAppUpdateInProgress) return
        isAppUpdateInProgress = true
        var token = ""
        // NonCancellable makes the token lookup and the 5-second wait finish even if the launching
        // job is cancelled. A failed lookup leaves the token empty.
        withContext(NonCancellable) {
            try {
                token = getToken() ?: ""
            } catch (e: Exception) {
            }
            delay(5000)
        }
        try {
            // The token is sent as it is, while the version name and application id are
            // base64-encoded. A null apiService skips the request entirely.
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
     * Reports a theme or wallpaper, returning null on success and a message otherwise. The id,
     * type, reason and notes are each base64-encoded. The type is sent as theme for TagType.Theme
     * and as wallpaper for any other tag type.
     */
    suspend fun reportContent(context: Context, id: Int, type: TagType, reason: String, additionalNotes: String, retryCount: Int = 0): String? {
        if (!context.isNetworkAvailable()) return "No Internet connection"
        if (retryCount >= MAX_RETRY) {
            logMessage("reportContent:Retry attempts exceeded, Please try again")
            return "Retry attempts exceeded, Please try again"
        }
        if (apiService != null) {
            try {
                val result = apiService!!.report(toBase64(id.toString()), toBase64(if (type == TagType.Theme) "theme" else "wallpaper"), toBase64(reason), toBase64(additionalNotes))
                // As in updateFirebaseToken, a 403 returns the fixed marker string.
                if (result.code() == 403) return "emptyList()"
                if (!result.isSuccessful()) {
                    // For 400 and above, the message field of the error body is returned. A body
                    // that is not JSON, or has no such field, falls through to the generic text.
                    if (result.code() >= 400) {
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
                // An exception during the request falls through to the generic message at the end
                // instead of retrying.
                e.printStackTrace()
            }
        } else {
            // With no client, it waits 500 ms, runs init and tries again with retryCount + 1. An
            // init result of SUCCESS means a client exists, so the repeated call normally goes
            // straight to the request.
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
     * Fetches the country lookup and, when a country code is found, writes the country data
     * through the given editor and commits. Returns null when the lookup failed, an empty string
     * when no code was found, and the code otherwise.
     */
    suspend fun loadCountry(editor: SharedPreferences.Editor): String? {
        val jsonData = loadJSON()
        if (jsonData == null) return null
        var countryCode = ""
        // Two response shapes are handled. In one, a top-level ip field is present and the code is
        // in countrycode. The other is the GeoIP2 shape, with the code in country.iso_code.
        // getJSONObject throws if that shape has no country object, and the exception reaches the
        // caller.
        if (jsonData.has("ip")) {
            countryCode = jsonData.optString("countrycode", "") ?: ""
        } else {
            val jsonCountry = jsonData.getJSONObject("country")
            countryCode = jsonCountry.optString("iso_code", "")
        }
        // Case-insensitive check: both in and IN set isIndia.
        val isIndia = countryCode.uppercase(Locale.ROOT) == "IN"
        if (countryCode.isNotEmpty()) {
            val dialingCode = TrendsApiFactory.getDialCode(countryCode)
            editor.putBoolean("isIndia", isIndia)
                .putString("dialing_code", dialingCode)
                .putString("countryCode", countryCode)
            // The raw response is stored under ip_data2 for the first shape and under ip_data for
            // the GeoIP2 shape. The location parsers in init, getTopAll and getTopItems read only
            // ip_data.
            if (jsonData.has("ip")) {
                editor.putString("ip_data2", jsonData.toString())
            } else {
                editor.putString("ip_data", jsonData.toString())
            }
            // commit writes synchronously, so a caller that re-reads the same preferences right
            // after this returns sees the new values.
            editor.commit()
        }
        // Subscribes to the Firebase topic named by the country code. Any failure is ignored, so
        // the code is still returned.
        try {
            if (countryCode.isNotEmpty()) {
                subscribe(countryCode)
            }
        } catch (_: Exception) {
        }
        return countryCode
    }

    /**
     * Runs the blocking request on the IO dispatcher. The result is null when the URL does not
     * parse or the request fails.
     */
    private suspend fun loadJSON(): JSONObject? = withContext(Dispatchers.IO) {
        fetchCountry?.loadJSON()
    }

    /**
     * Trims the input, encodes its UTF-8 bytes without line breaks, then trims the result.
     * Example: " ab " becomes ab and encodes to YWI=. An empty or all-space input encodes to an
     * empty string.
     */
    internal fun toBase64(value: String): String {
        return Base64.encodeToString(value.trim().toByteArray(Charsets.UTF_8), Base64.NO_WRAP).trim()
    }

    /**
     * Suspends until Firebase returns the registration token. Any failure, including Firebase not
     * being set up, returns null.
     */
    internal suspend fun getToken(): String? {
        try {
            return FirebaseMessaging.getInstance().token.await()
        } catch (_: Exception) {
        }
        return null
    }

    /**
     * Non-suspending entry point for subscribe. The subscription runs on GlobalScope and the
     * caller is not told the outcome.
     */
    fun subscribeFirebase(code: String) {
        GlobalScope.launch(Dispatchers.IO) {
            subscribe(code)
        }
    }

    /**
     * Suspends until the topic subscription task finishes. A failed task ends the method quietly.
     */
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

    /**
     * Unlike subscribe, this does not wait for the task. It returns before the server confirms,
     * and any failure the task reports later is not seen.
     */
    fun unsubscribe(code: String) {
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(code)
            Log.d("TAG", "Unsubscribed for country $code")
        } catch (_: Exception) {
        }
    }

    /**
     * Only ConnectionResult.SUCCESS counts as available. An outdated or disabled Play services
     * install, or any exception, gives false.
     */
    private fun isGooglePlayServicesAvailable(context: Context): Boolean {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        } catch (_: Exception) {
        }
        return false
    }

    /**
     * Forces a fresh registration. It drops the client, clears the stored uuid so that init cannot
     * reuse it, and runs init from attempt 0, which then takes the create-user path. Returns true
     * only when that init succeeds.
     */
    private suspend fun resetClient(context: Context): Boolean {
        // A reset already in progress is not repeated. This caller waits 4 seconds and reports
        // whether a client exists by then.
        if (isReinititalizing) {
            delay(4000)
            return apiService != null
        }
        apiService = null
        val pref = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
        // commit = true writes synchronously, so the uuid that init reads right after is the empty
        // value.
        pref.edit(commit = true) {
            putString("uuid", "")
        }
        isReinititalizing = true
        val res = init(context, 0)
        logMessage("Re-Initializing result:=> $res")
        isReinititalizing = false
        return res == InitResult.SUCCESS
    }


    /**
     * Devices on API 23 (M) and below use LegacyNetworkApi instead of Retrofit and OkHttp, both
     * for registration and for the client.
     */
    private val isLegacyDevice: Boolean
        get() = Build.VERSION.SDK_INT <= Build.VERSION_CODES.M


    /**
     * Returns SUCCESS at once when a client exists. Otherwise, with a stored uuid it rebuilds the
     * client locally and may upload pending data; without one it registers the device on the
     * server and stores the returned uuid. attempts counts the country-lookup retries and stops at
     * MAX_RETRY.
     */
    suspend fun init(context: Context, attempts: Int = 0): InitResult {
        if (apiService != null) return InitResult.SUCCESS

        // Give up after two retries
        if (attempts >= MAX_RETRY) {
            return InitResult.ATTEMPT_FAILED
        }

        // A concurrent init waits 4 seconds once, then reports based on whether the other attempt
        // produced a client by then.
        if (initializing) {
            delay(4000)
            return if (apiService != null) InitResult.SUCCESS else InitResult.ATTEMPT_FAILED
        }

        logMessage("Initializing attempt $attempts")
        // From here on, every return path clears the flag first.
        initializing = true
        val sharedPreferences = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE)
        // The uuid comes from the dyThemeApp file, while the registration data comes from the
        // other file. An empty uuid means the device must register.
        val uuid = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE).getString("uuid", "") ?: ""

        // With a uuid, no network call is needed to build the client. At most one pending upload
        // runs per init: user info when pending_l_data is set, otherwise the token when
        // pending_firebase is set. Either way the result is SUCCESS, because the client already
        // exists.
        if (uuid.isNotEmpty()) {
            initClient(uuid, context)
            if (sharedPreferences.getBoolean("pending_l_data", false)) {
                val firebaseStatus = updateUserInfo(context)
                logMessage("firebase_status: ${firebaseStatus ?: "success"} ")
                initializing = false
                return InitResult.SUCCESS
            }
            if (sharedPreferences.getBoolean("pending_firebase", false)) {
                // If no token is available, the pending upload is skipped but init still succeeds.
                val token = getToken() ?: run { initializing = false; return InitResult.SUCCESS }
                val firebaseStatus = updateFirebaseToken(context, token)
                logMessage("firebase_status: ${firebaseStatus ?: "success"} ")
                initializing = false
                return InitResult.SUCCESS
            }
            initializing = false
            return InitResult.SUCCESS
        }

        // Registration needs the network. Without it the result is FAILED_NO_NETWORK, and the
        // attempt count is not used.
        if (!context.isNetworkAvailable()) {
            initializing = false
            return InitResult.FAILED_NO_NETWORK
        }

        var region = sharedPreferences.getString("countryCode", "")
        // A missing stored country triggers a lookup, which also stores the IP data when it finds
        // a code.
        if (region.isNullOrEmpty()) region = loadCountry(sharedPreferences.edit())
        // No country: wait 2 seconds and try again with attempts + 1. The flag is cleared first,
        // so the recursive call is not treated as a concurrent one. Example: attempt 0 fails,
        // attempt 1 fails, and attempt 2 returns ATTEMPT_FAILED.
        if (region.isNullOrEmpty()) {
            delay(2000)
            initializing = false
            return init(context, attempts + 1)
        }

        var lat = ""
        var long = ""
        var city = ""
        var state = ""
        // Location fields default to empty strings. When no GeoIP2 data is stored, pending_l_data
        // is set, so the next init that has a uuid uploads it through updateUserInfo.
        val ip_data = sharedPreferences.getString("ip_data", null)
        if (ip_data != null) {
            val jsonObject = JSONObject(ip_data)
            var latitude = 0.0
            var longitude = 0.0
            val locationObject = jsonObject.optJSONObject("location")
            if (locationObject != null) {
                latitude = locationObject.optDouble("latitude", 0.0)
                longitude = locationObject.optDouble("longitude", 0.0)
            }
            val cityObject = jsonObject.optJSONObject("city")
            city = if (cityObject != null) cityObject.getName() ?: "" else ""
            val subdivisions = jsonObject.optJSONArray("subdivisions")
            state = if ((subdivisions?.length() ?: 0) > 0) subdivisions?.getJSONObject(0)?.getName() ?: "" else ""
            // Coordinates of exactly 0.0 stay as empty strings, matching updateUserInfo.
            if (latitude != 0.0) lat = latitude.toString()
            if (longitude != 0.0) long = longitude.toString()
        } else {
            val edit = sharedPreferences.edit()
            edit.putBoolean("pending_l_data", true)
            edit.apply()
        }

        try {
            // Check if user_id is available before making network request
            val installId = Crash.getUserid(context)
            if (installId.isNullOrEmpty()) {
                initializing = false
                return InitResult.FAILED_NO_TOKEN
            }

            // Starts a timing window that measures how long the Firebase token lookup takes.
            val now = SystemClock.elapsedRealtime()
            // Without a Firebase token, the install id is sent in its place. That only happens
            // when Play services is unavailable or a token upload is already pending, and then the
            // pending-token flag is set so the real token is sent later. Otherwise the attempt
            // ends with FAILED_NO_TOKEN.
            val token = getToken() ?: if (!isGooglePlayServicesAvailable(context) || sharedPreferences.getBoolean("pending_firebase", false)) {
                val edit = sharedPreferences.edit()
                edit.putBoolean(Keys.pendingTokenUpdate, true)
                edit.apply()
                installId
            } else {
                initializing = false
                return InitResult.FAILED_NO_TOKEN
            }
            logMessage("Loading firebase time:=> ${SystemClock.elapsedRealtime() - now}ms")

            val versionCode = ThemeUtils.get().getVersionCode(context, context.packageName)

            logMessage("token: $token")
            logMessage("country: $region")
            logMessage("lat,lon: $lat,$long")
            logMessage("city: $city")
            logMessage("state: $state")

            // pass and b64 are fixed values sent base64-encoded with the registration. pass
            // becomes LegacyNetworkApi's constructor argument or the first argument of createUser,
            // and b64 becomes app_type.
            val pass = "mdlekrohnl".byShift(-3)
            val b64 = "cmmmain".toBase64()

            // Legacy devices post the same fields as a form to muser/create. Here app_version is
            // the raw version code, while every other value is base64-encoded.
            val response = if (isLegacyDevice) {
                val params = mapOf(
                    "token" to token.toBase64(),
                    "install_id" to installId.toBase64(),
                    "region" to region.toBase64(),
                    "app_type" to b64,
                    "app_version" to versionCode,
                    "l1" to lat.toBase64(),
                    "l2" to long.toBase64(),
                    "l3" to city.toBase64(),
                    "l4" to state.toBase64()
                )
                LegacyNetworkApi(pass.toBase64()).execute("muser/create", "POST", params)
            } else {
                // Registration uses a plain Retrofit instance with no custom OkHttp client, so
                // DyInterceptor is not involved until initClient builds the real client.
                val service = Retrofit.Builder()
                    .baseUrl(BASE_ENDPOINT)
                    .build().create(IDyApiService::class.java)
                try {
                    val retrofitResponse = service.createUser(
                        pass.toBase64(),
                        token.toBase64(),
                        installId.toBase64(),
                        region.toBase64(),
                        b64,
                        versionCode,
                        lat.toBase64(),
                        long.toBase64(),
                        city.toBase64(),
                        state.toBase64()
                    )
                    // The Retrofit response is wrapped into NetworkResponse so both paths are
                    // handled alike below. A 2xx with a null body becomes an Error, and a call
                    // that throws becomes an Exception result instead of escaping.
                    if (retrofitResponse.isSuccessful) {
                        val body = retrofitResponse.body()
                        if (body != null) NetworkResponse.Success(retrofitResponse.code(), body)
                        else NetworkResponse.Error(retrofitResponse.code(), "Empty response")
                    } else {
                        NetworkResponse.Error(retrofitResponse.code(), retrofitResponse.errorBody()?.string())
                    }
                } catch (e: Exception) {
                    NetworkResponse.Exception(e)
                }
            }

            // Only a non-empty uuid in the response counts as success. It is stored with apply and
            // used at once to build the client. A 2xx without a uuid falls through to
            // ATTEMPT_FAILED.
            if (response.isSuccessful()) {
                val data = response.body()?.string() ?: "{}"
                logMessage("code:${response.code()}=> Response: $data")
                val uuid = JSONObject(data).optString("uuid")
                if (uuid.isNotEmpty()) {
                    val edit = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE).edit()
                    edit.putString("uuid", uuid)
                    edit.apply()
                    initClient(uuid, context)
                    initializing = false
                    return InitResult.SUCCESS
                }
            } else {
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
            }
        } catch (e: CertPathValidatorException) {
            // Certificate path failures are logged separately from other errors. Both end in
            // ATTEMPT_FAILED.
            logMessage("Error CertPathValidatorException creating user: ${e.message}")
        } catch (e: Exception) {
            logMessage("Error while creating user: ${e.message}")
        }

        // Every path that did not store a uuid ends here. Unlike the country-lookup failure, this
        // path does not retry.
        initializing = false
        return InitResult.ATTEMPT_FAILED
    }




    /**
     * Reads the names object of a GeoIP2 record and returns the first of en, de, fr and es that is
     * present. Missing names or any error give an empty string. Example: names {de: Wien, en:
     * Vienna} returns Vienna.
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
     * Fire-and-forget registration: runs init on GlobalScope and drops its result.
     */
    fun updateUser(context: Context) {
        GlobalScope.launch(Dispatchers.IO) {
            init(context)
        }
    }

    /**
     * Builds apiService for the given uuid and resets the error count. Legacy devices get
     * LegacyNetworkApi. All other devices get a Retrofit service wrapped in NetworkApi, whose
     * OkHttp client runs DyInterceptor on every request.
     */
    private fun initClient(uuid: String, context: Context) {
        errorCount = 0
        if (isLegacyDevice) {
            // Legacy devices return here, and clientIntTime and errorOnIntercept are left
            // unchanged.
            apiService = LegacyNetworkApi(uuid)
            return
        }
        apiService = NetworkApi(
            Retrofit.Builder()
                .baseUrl(BASE_ENDPOINT)
                .client(
                    OkHttpClient.Builder()
                        .addInterceptor(DyInterceptor(context, uuid))
                        .apply {
                            // Connect and write time out after 30 seconds; reads time out after 40
                            // seconds.
                            connectTimeout(30, TimeUnit.SECONDS)
                                .writeTimeout(30, TimeUnit.SECONDS)
                                .readTimeout(40, TimeUnit.SECONDS)
                        }.build()
                )
                .build()
                .create(IDyApiService::class.java)!!
        )
        // Stamps the build time and clears the interceptor flag, which restarts the 30-minute
        // freshness window.
        clientIntTime = System.currentTimeMillis()
        errorOnIntercept = false
    }


    suspend fun getTrending(
        context: Context,
        tagType: TagType,
        retryCount: Int = 0,
    ): List<TrendingItem> {
        // Returns an empty list when offline, when the cap is reached, when init fails, on any
        // non-2xx other than 403, or on an exception.
        if (!isNetworkAvailable(context)) {
            return emptyList()
        }

        if (retryCount >= MAX_RETRY) {
            logMessage("Retry attempts exceeded, Please try again getTrending")
            return emptyList()
        }
        // A null client triggers init. On SUCCESS, the call repeats with retryCount + 1.
        val service = apiService ?: return when (init(context)) {
            InitResult.SUCCESS -> getTrending(
                context,
                tagType,
                retryCount + 1
            )

            else -> emptyList()
        }
        try {
            // The tag type is sent as its upper-case enum name, for example THEME for
            // TagType.Theme.
            val response = service.getTrending(tagType.name.uppercase())
            when {
                // A 403 adds 2, so from retryCount 0 the repeated call hits the cap and returns an
                // empty list at once. A 401 is not reset here; it falls to the else branch.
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







    /**
     * The JvmName is needed because this extension and toBase64(String) above would compile to the
     * same JVM signature, with the receiver becoming the first parameter. It delegates, so both
     * versions trim and encode the same way.
     */
    @JvmName("toBase64Value")
    internal fun String.toBase64(): String = toBase64(this)

    /**
     * Fetches the categories of one tag type for a city and country, and returns them with true on
     * a 2xx, even when the list is empty. Offline, at the limit, on init failure, on a failed
     * reset, on a non-2xx other than 401 and 403, and on most exceptions, it returns an empty list
     * with false.
     */
    suspend fun getCategories(
        appContext: Context,
        country: String,
        city: String,
        tagType: TagType,
        retryCount: Int,
    ): Pair<List<DyCategoriesEntity>, Boolean> {
        try {
            if (!isNetworkAvailable(appContext)) {
                return Pair(emptyList(), false)
            }

            // This loader stops when retryCount equals 5, not at MAX_RETRY. The init path, a 401
            // reset and a timeout each add 1, while a 403 adds 2.
            if (retryCount == 5) {
                logMessage("Retry attempts exceeded $tagType, Please try again")
                return Pair(emptyList(), false)
            }

            if (apiService == null) {
                val initResult = init(appContext)
                if (initResult == InitResult.SUCCESS) {
                    return getCategories(appContext, country, city, tagType, retryCount + 1)
                } else {
                    return Pair(emptyList(), false)
                }
            } else {


                // City, country and the tag type's enum name are base64-encoded.
                val response =
                    apiService!!.getCategories(
                        city.toBase64(),
                        country.toBase64(),
                        tagType.name.toBase64(),
                    )
                if (response.code() == 403) {
                    return getCategories(appContext, country, city, tagType, retryCount + 2)
                } else if (response.isSuccessful) {
                    // The categories sit under a key equal to the tag type's enum name, for
                    // example Theme, in a category array. A missing key or array gives an empty
                    // list. Null entries are skipped, and each object goes through
                    // toCategoriesEntity.
                    val item = JSONObject(requireNotNull(response.body()?.string() ?: "{}"))
                    val categoriesEntity = mutableListOf<DyCategoriesEntity>()
                    if (item.has(tagType.name)) {
                        val categories = item.getJSONObject(tagType.name)
                        val categoryArray = categories.optJSONArray("category")
                        if (categoryArray != null) {
                            for (i in 0 until categoryArray.length()) {
                                val categoryItem = categoryArray.optJSONObject(i)
                                categoryItem?.let {
                                    val newEntity = it.toCategoriesEntity(tagType)
                                    categoriesEntity.add(newEntity)
                                    println(
                                        "=>Categories: Add ${newEntity.name}, ${newEntity.catId}"
                                    )
                                }
                            }
                        }
                    }
                    if (categoriesEntity.isNotEmpty()) {
                        println("=>Categories=> $tagType ${categoriesEntity.size}")
                        return Pair(categoriesEntity, true)
                    } else {
                        return Pair(categoriesEntity, true)
                    }
                } else if (response.code() == 401) {
                    val reset = resetClient(appContext)
                    if (reset) {
                        return getCategories(appContext, country, city, tagType, retryCount + 1)
                    }
                } else {
                    logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                }
            }
        } catch (e: Exception) {
            logMessage("Failed to fetch categories ${e.printStackTrace()}")
            // Only a TimeoutCancellationException retries, with retryCount + 1. Every other
            // exception returns the empty result.
            if (e is TimeoutCancellationException) {
                logMessage("Retry : 2 for limited time limit")
                return getCategories(appContext, country, city, tagType, retryCount + 1)
            }
        }
        return Pair(emptyList(), false)
    }

    /**
     * Fetches top themes and wallpapers in one request, upserts them and stores their last-update
     * times. It returns the active themes, the active wallpapers and true. Any failure returns two
     * empty lists with false.
     */
    suspend fun getTopAll(
        appContext: Context,
        retryCount: Int
    ): Triple<List<DyThemeEntity>, List<DyWallpaperEntity>, Boolean> {
        if (!isNetworkAvailable(appContext)) {
            return Triple(emptyList(), emptyList(), false)
        }
        if (retryCount >= MAX_RETRY) {
            logMessage("Retry attempts exceeded, Please try again")
            return Triple(emptyList(), emptyList(), false)
        }
        if (apiService == null) {
            val initResult = init(appContext)
            if (initResult == InitResult.SUCCESS) {
                return getTopAll(appContext, retryCount + 1)
            }
            return Triple(emptyList(), emptyList(), false)
        } else {
            return try {

                val pref = appContext.getSharedPreferences(
                    "GameZop",
                    Context.MODE_PRIVATE
                )
                // The country comes from preferences or a fresh lookup. A failed lookup gives
                // null, and the else branch at the end then retries with retryCount + 1.
                var countryCode = pref.getString("countryCode", "")
                if (countryCode.isNullOrEmpty()) {
                    countryCode = loadCountry(pref.edit())
                }
                if (countryCode != null) {
                    // The city name comes from the stored GeoIP2 data. Missing data or a missing
                    // city sends an empty value.
                    var city = pref.getString("ip_data", null)?.let {
                        val json = JSONObject(it)
                        if (json.optJSONObject("city") != null) {
                            val cityData = json.optJSONObject("city")
                            cityData?.getName()
                        } else {
                            null
                        }

                    } ?: ""

                    println("l3=>${city.toBase64()}")
                    println("l5=>${countryCode.toBase64()}")
                    val response = apiService!!.getTopItems(
                        city.toBase64(),
                        countryCode.toBase64(),
                    )
                    if (response.code() == 403) {
                        // Forbidden: jump straight to the retry limit
                        return getTopAll(appContext, retryCount + 2)
                    } else if (response.isSuccessful) {
                        // The response holds a themes object with a theme array and a wallpapers
                        // object with a wallpaper array, and each may carry lastUpdateData.
                        // Missing parts are skipped.
                        val item = JSONObject(response.body()?.string() ?: "{}")
                        val dyTheme = mutableListOf<DyThemeEntity>()
                        val dyWallpaper = mutableListOf<DyWallpaperEntity>()
                        if (item.has("themes")) {
                            val themes = item.getJSONObject("themes")
                            val themeArray = themes.optJSONArray("theme")
                            if (themeArray != null) {
                                for (i in 0 until themeArray.length()) {
                                    val themeItem = themeArray.optJSONObject(i)
                                    themeItem?.let {
                                        val newEntity = it.toDyTheme(0)
                                        dyTheme.add(newEntity)
                                    }
                                }
                            }
                            // The four update times are parsed to milliseconds and stored in
                            // dyThemeApp under keys ending in _Theme. getTopThemes writes the same
                            // keys.
                            val lastUpdateData = themes.optJSONObject("lastUpdateData")
                            lastUpdateData?.let {
                                val lastTagUpdate =
                                    it.optString("lastTagUpdate").parseTimeToMs()
                                val lastUpdate = it.optString("lastUpdate").parseTimeToMs()
                                val lastColorUpdate =
                                    it.optString("lastColorUpdate").parseTimeToMs()
                                val lastCategoryUpdate = it.optString("lastCategoryUpdate")
                                    .parseTimeToMs()
                                val dyData =
                                    appContext.getSharedPreferences(
                                        "dyThemeApp",
                                        Context.MODE_PRIVATE,
                                    )
                                val editor = dyData.edit()
                                editor
                                    .putLong("lastTagUpdate_Theme", lastTagUpdate)
                                    .putLong("lastUpdate_Theme", lastUpdate)
                                    .putLong("lastColorUpdate_Theme", lastColorUpdate)
                                    .putLong("lastCategoryUpdate_Theme", lastCategoryUpdate)
                                    .apply()
                                editor.apply()
                            }
                        }
                        if (item.has("wallpapers")) {
                            val wallpapers = item.getJSONObject("wallpapers")
                            val wallpaperArray = wallpapers.optJSONArray("wallpaper")
                            if (wallpaperArray != null) {
                                for (i in 0 until wallpaperArray.length()) {
                                    val wallpaperItem = wallpaperArray.optJSONObject(i)
                                    wallpaperItem?.let {
                                        val newEntity = it.toDyWallpaper(0)
                                        dyWallpaper.add(newEntity)
                                    }
                                }
                            }
                            // The same four times are stored under keys ending in _Wallpaper, the
                            // keys that getTopWallpaper also writes.
                            val lastUpdateData = wallpapers.optJSONObject("lastUpdateData")
                            lastUpdateData?.let {
                                val lastTagUpdate =
                                    it.optString("lastTagUpdate").parseTimeToMs()
                                val lastUpdate = it.optString("lastUpdate").parseTimeToMs()
                                val lastColorUpdate =
                                    it.optString("lastColorUpdate").parseTimeToMs()
                                val lastCategoryUpdate = it.optString("lastCategoryUpdate")
                                    .parseTimeToMs()
                                val dyData =
                                    appContext.getSharedPreferences(
                                        "dyThemeApp",
                                        Context.MODE_PRIVATE,
                                    )
                                val editor = dyData.edit()
                                editor
                                    .putLong("lastTagUpdate_Wallpaper", lastTagUpdate)
                                    .putLong("lastUpdate_Wallpaper", lastUpdate)
                                    .putLong("lastColorUpdate_Wallpaper", lastColorUpdate)
                                    .putLong("lastCategoryUpdate_Wallpaper", lastCategoryUpdate)
                                editor.apply()
                            }
                        }
                        var activeThemes = emptyList<DyThemeEntity>()
                        var activeWallpaper = emptyList<DyWallpaperEntity>()
                        if (dyTheme.isNotEmpty()) {
                            // Each theme is upserted, and the DAO returns the row id and the
                            // stored download count. The theme is marked downloaded by package
                            // name and gets its colors looked up from its colors field. When the
                            // id is 0 or more, it also takes the download count and the liked flag
                            // and is copied with that id; a negative id keeps the parsed object as
                            // it is.
                            val newThemeData =
                                dyTheme.map { theme ->
                                    val (themeId, themeDownloads) = database.dyThemesDao().upsert(theme)
                                    theme.run {
                                        downloaded =
                                            DyLocalPrefRepository.isDownloadedTheme(appContext, packageName)
                                        colorsList =
                                            database
                                                .dyColorsDao()
                                                .getColorsList(colors, TagType.Theme)
                                        println(
                                            "Colors=>${theme.name} ${theme.colors}  -count ${theme.colorsList.size} ${theme.colorsList.map { it.hexCode }.joinToString()}",
                                        )
                                        if (themeId >= 0) {
                                            downloads = themeDownloads
                                            liked =
                                                DyLocalPrefRepository.isLiked(
                                                    appContext,
                                                    TagType.Theme,
                                                    themeId,
                                                )
                                            copy(id = themeId)
                                        } else {
                                            theme
                                        }
                                    }
                                }
                            // Only entries with status 1 are returned, but the rest are still
                            // upserted.
                            activeThemes =
                                newThemeData.filter { theme ->
                                    theme.status == 1
                                }
                        }

                        if (dyWallpaper.isNotEmpty()) {
                            // Wallpapers get a single row id from the DAO. Their liked flag is
                            // looked up with the parsed id, before the copy gives them the row id.
                            val newWallpaper =
                                dyWallpaper.map { wallpaper ->
                                    val wallpaperId = database.dyWallpapersDao().upsert(wallpaper)
                                    wallpaper.run {
                                        downloaded =
                                            DyLocalPrefRepository.isDownloadedWallpaper(appContext, wallpaper.uuid)
                                        liked = DyLocalPrefRepository.isLiked(appContext, TagType.Wallpaper, wallpaper.id)
                                        if (wallpaperId >= 0) {
                                            copy(id = wallpaperId)
                                        } else {
                                            wallpaper
                                        }
                                    }
                                }

                            activeWallpaper =
                                newWallpaper.filter { wallpaper ->
                                    wallpaper.status == 1
                                }
                        }

                        // Colors are looked up again on the final theme objects produced by copy.
                        if (activeThemes.isNotEmpty()) {
                            activeThemes.forEach {
                                it.colorsList =
                                    database.dyColorsDao().getColorsList(it.colors, TagType.Theme)
                                println(
                                    "New Colors=>${it.name} ${it.colors}  -count ${it.colorsList.size} ${it.colorsList.map { it.hexCode }.joinToString()}",
                                )
                            }
                        }

                        Triple<List<DyThemeEntity>, List<DyWallpaperEntity>, Boolean>(
                            activeThemes,
                            activeWallpaper,
                            true,
                        )
                    } else if (response.code() == 401) {
                        // A 401 resets the registration and retries with retryCount + 1. If the
                        // reset fails, the result is empty with false.
                        val reset = resetClient(appContext)
                        if (reset) {
                            getTopAll(appContext, retryCount + 1)
                        } else {
                            Triple<List<DyThemeEntity>, List<DyWallpaperEntity>, Boolean>(
                                emptyList<DyThemeEntity>(),
                                emptyList<DyWallpaperEntity>(),
                                false,
                            )
                        }
                    } else {
                        logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                        Triple<List<DyThemeEntity>, List<DyWallpaperEntity>, Boolean>(
                            emptyList<DyThemeEntity>(),
                            emptyList<DyWallpaperEntity>(),
                            false,
                        )
                    }
                } else {
                    // Reached when loadCountry returned null.
                    getTopAll(appContext, retryCount + 1)
                }
            } catch (e: Exception) {
                logMessage("Error while loading getTopAll: ${e.message}")
                Triple<List<DyThemeEntity>, List<DyWallpaperEntity>, Boolean>(
                    emptyList<DyThemeEntity>(),
                    emptyList<DyWallpaperEntity>(),
                    false,
                )
            }
        }
    }




    /**
     * Fetches top themes from the server and stores them in the local database.
     *
     *
     * This suspends the function until network response is delivered.
     * Caller must call this from a coroutine (launch/await).
     *
     * @param context Android context
     * @param retryCount number of attempts already made
     * @return list of active DyThemeEntity (may be empty if error)
     */
    suspend fun getTopThemes(context: Context, retryCount: Int = 0): List<DyThemeEntity> {
        if (!context.isNetworkAvailable()) return emptyList()
        if (retryCount >= MAX_RETRY) {
            logMessage("Retry attempts exceeded, Please try again")
            return emptyList()
        }
        if (apiService == null) {
            // A successful init leads to a retry with retryCount + 1, and a failed one returns an
            // empty list.
            if (init(context) != InitResult.SUCCESS) return emptyList()
            return getTopThemes(context, retryCount + 1)
        }
        try {
            // getTopItems returns null when offline, when no country is known or when no client
            // exists, and each of these gives an empty list.
            val response = getTopItems(context, "Theme") ?: return emptyList()
            if (response.code() == 403) {
                return getTopThemes(context, retryCount + 2)
            }
            if (response.isSuccessful()) {
                val items = ArrayList<DyThemeEntity>()
                val body = response.body()
                val raw = body?.string() ?: "{}"
                val topObj = JSONObject(raw)
                // Top themes arrive in an items array. Objects are parsed with toDyTheme(0), and
                // non-object entries are skipped.
                val itemsArr = topObj.optJSONArray("items")
                if (itemsArr != null) {
                    for (i in 0 until itemsArr.length()) {
                        val jsonItem = itemsArr.optJSONObject(i) ?: continue
                        val item = jsonItem.toDyTheme(0)
                        items.add(item)
                    }
                }

                // The update times are stored under the same _Theme keys that getTopAll writes.
                topObj.optJSONObject("lastUpdateData")?.let {
                    val lastTagUpdate = it.optString("lastTagUpdate").parseTimeToMs()
                    val lastUpdate = it.optString("lastUpdate").parseTimeToMs()
                    val lastColorUpdate = it.optString("lastColorUpdate").parseTimeToMs()
                    val lastCategoryUpdate = it.optString("lastCategoryUpdate").parseTimeToMs()

                    val editor = context.getSharedPreferences(
                        "dyThemeApp", Context.MODE_PRIVATE
                    ).edit()

                    editor.putLong("lastTagUpdate_Theme", lastTagUpdate)
                        .putLong("lastUpdate_Theme", lastUpdate)
                        .putLong("lastColorUpdate_Theme", lastColorUpdate)
                        .putLong(
                            "lastCategoryUpdate_Theme",
                            lastCategoryUpdate
                        )
                        .apply()
                }
                // An empty page returns before the database is touched.
                if (items.isEmpty()) return items
                val themesDao = database.dyThemesDao()
                val result = arrayListOf<DyThemeEntity>()
                // Same upsert-and-mark step as the other theme loaders: downloaded is set by
                // package name, then downloads and liked are set only for a row id of 0 or more.
                items.forEach { theme ->
                    val upsert = themesDao.upsert(theme)
                    val id = upsert.first
                    val downloads = upsert.second
                    val isAlreadyDownloaded =
                        DyLocalPrefRepository.isDownloadedTheme(context, theme.packageName)
                    theme.downloaded = isAlreadyDownloaded
                    if (id >= 0) {
                        theme.downloads = downloads
                        theme.liked = DyLocalPrefRepository.isLiked(
                            context,
                            TagType.Theme,
                            id
                        )
                        result.add(theme.copy(id = id))
                    } else {
                        result.add(theme)
                    }
                }
                return result.filter { it.status == 1 }
            } else {
                // A 401 resets and retries. Other failures are logged and end in the empty list
                // below.
                if (response.code() == 401) {
                    return if (resetClient(context)) getTopThemes(context, retryCount + 1) else emptyList()
                }
                logMessage("code:${response.code()}=> Response: " + response.errorBody()?.string())
            }
        } catch (e: Exception) {
            logMessage("Error while loading getTopThemes: " + e.message)
        }
        return emptyList()
    }

    suspend fun getTopWallpaper(
        context: Context,
        retryCount: Int
    ): List<DyWallpaperEntity> {
        // Returns the active wallpapers from the top list. It returns an empty list when offline,
        // at the cap, when init or the reset fails, on other error codes, or on an exception.
        if (!isNetworkAvailable(context)) {
            return emptyList()
        }

        if (retryCount >= MAX_RETRY) {
            logMessage("Retry attempts exceeded, Please try again")
            return emptyList()
        }

        if (apiService == null) {
            val result = init(context)
            if (result != InitResult.SUCCESS) return emptyList()
            return getTopWallpaper(context, retryCount + 1)
        }

        try {
            val response: NetworkResponse<ResponseBody> =
                getTopItems(context, TagType.Wallpaper.name) ?: return emptyList()

            if (response.code() == 403) {
                return getTopWallpaper(context, retryCount + 2) // call retry attempt more than 2
            }

            if (!response.isSuccessful) {
                if (response.code() == 401) {
                    val resetResult = resetClient(context)
                    return if (resetResult) getTopWallpaper(
                        context,
                        retryCount + 1
                    ) else emptyList()
                }
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                return emptyList()
            }

            // The items array is parsed with toDyWallpaper(0), and null entries are skipped.
            val wallpapers: MutableList<DyWallpaperEntity> = mutableListOf()
            val body = response.body()?.string() ?: "{}"
            val responseJson = JSONObject(body)
            val itemsArray = responseJson.optJSONArray("items")
            if (itemsArray != null) {
                for (i in 0 until itemsArray.length()) {
                    val item = itemsArray.optJSONObject(i)
                    if (item != null) {
                        wallpapers.add(item.toDyWallpaper(0))
                    }
                }
            }

            // Update times go to the _Wallpaper keys, as in getTopAll.
            val lastUpdateObj = responseJson.optJSONObject("lastUpdateData")
            if (lastUpdateObj != null) {
                val lastTagUpdate =
                    parseTimeToMs(lastUpdateObj.optString("lastTagUpdate"))
                val lastUpdate = parseTimeToMs(lastUpdateObj.optString("lastUpdate"))
                val lastColorUpdate =
                    parseTimeToMs(lastUpdateObj.optString("lastColorUpdate"))
                val lastCategoryUpdate =
                    parseTimeToMs(lastUpdateObj.optString("lastCategoryUpdate"))
                context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE).edit().apply {
                    this
                        .putLong("lastTagUpdate_Wallpaper", lastTagUpdate)
                        .putLong("lastUpdate_Wallpaper", lastUpdate)
                        .putLong("lastColorUpdate_Wallpaper", lastColorUpdate)
                        .putLong("lastCategoryUpdate_Wallpaper", lastCategoryUpdate)
                        .apply()
                }.apply()
            }

            // Each wallpaper is upserted and its liked flag is looked up with the parsed id. The
            // row id is applied by copy only when it is 0 or more, and only status 1 entries are
            // kept.
            val wallpapersDao = database.dyWallpapersDao()
            return wallpapers
                    .map { item ->
                        val insertedItemId = wallpapersDao.upsert(item)
                        val isDownloaded =
                            DyLocalPrefRepository.isDownloadedWallpaper(context, item.uuid)
                        item.downloaded = isDownloaded
                        item.liked =
                            DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, item.id)

                        if (insertedItemId >= 0) {
                            item.copy(id = insertedItemId)
                        } else {
                            item
                        }
                    }.filter { item -> item.status == 1 }.toList()
        } catch (e: Exception) {
            logMessage("Error while loading top wallpapers: ${e.message}")
        }
        return emptyList()
    }

    /**
     * Builds the top-items request shared by getTopThemes and getTopWallpaper: it loads the
     * country, reads the city from stored GeoIP2 data and passes the type name on. Returns null
     * when offline, when no country can be found, for the Icon type, or when no client exists.
     */
    private suspend fun getTopItems(
        context: Context,
        type: String,
    ): NetworkResponse<ResponseBody>? {
        if (!isNetworkAvailable(context)) return null

        // Country and city are read from preferences on each call, so a lookup stored by
        // loadCountry takes effect on the next request.
        val sharedPref = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE)
        var countryCode = sharedPref.getString("countryCode", "")
        if (countryCode.isNullOrEmpty()) {
            countryCode = loadCountry(sharedPref.edit())
        }
        if (countryCode.isNullOrEmpty()) return null

        // Only the GeoIP2 copy under ip_data provides the city. Without it, the city is sent
        // empty.
        val ipData = sharedPref.getString("ip_data", null)
        var cityName = ""
        if (ipData != null) {
            val jsonData = JSONObject(ipData)
            val city = jsonData.optJSONObject("city")
            if (city != null) {
                cityName = city.getName() ?: ""
            }
        }

        // A type equal to TagType.Icon.name returns null here. Any other type uses apiService, or
        // returns null when there is no client.
        val service: INetworkService = when (type) {
            TagType.Icon.name -> null ?: return null
            else -> {
                println("l3=>${cityName.toBase64()}")
                println("l5=>${countryCode.toBase64()}")
                apiService ?: return null
            }
        }
        // City and country are base64-encoded. The type is sent as given, for example Theme or
        // Wallpaper.
        return service.getTopItems(cityName.toBase64(), countryCode.toBase64(), type)
    }


    // Fetches themes from the network, stores them locally, and retries or reports errors.
    suspend fun getThemes(
        context: Context,
        page: Int,
        lastLocalTime: Long,
        onFinish: suspend (List<DyThemeEntity>, Int, String?) -> Unit,
        retryCount: Int
    ) {
        // Offline and cap failures call onFinish with an empty list, 1 as the page count and a
        // message. If init fails, or a 401 reset fails, the method returns without calling
        // onFinish.
        if (!context.isNetworkAvailable()) {
            onFinish(emptyList(), 1, "Themes=> No Internet connection")
            return
        }
        if (retryCount >= MAX_RETRY) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish(emptyList(), 1, "Themes=> Retry attempts exceeded, Please try again")
            return
        }

        // After a successful init, the call repeats with retryCount + 1 and returns. The result
        // reaches the caller through the repeated call's onFinish.
        if (apiService == null) {
            val result = init(context)
            if (result != InitResult.SUCCESS)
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
            // The page request carries lastLocalTime as an ISO-8601 date string.
            val date = lastLocalTime.convertMillisToISO8601()
            logMessage("date:$date", print = true)

            val response = apiService!!.getRecentThemes(page, date)
            if (response.code() == 403) {
                getThemes(context, page, lastLocalTime, onFinish, retryCount + 2)
                return
            }
            if (response.isSuccessful) {
                val themes = ArrayList<DyThemeEntity>()

                val jsonResponse = JSONObject(
                    response.body()?.string() ?: "{}"
                )
                jsonResponse.optInt("total")
                jsonResponse.optInt("page")
                // totalPages defaults to 0 when absent. The themes array is required: getJSONArray
                // throws if it is missing, and the catch then reports the error through onFinish.
                val totalPages = jsonResponse.optInt("totalPages")
                val themesArray = jsonResponse.getJSONArray("themes")

                logMessage(
                    "themes: ${page} code:${response.code()}=> Response: ${themesArray.length()}"
                )
                for (i in 0 until themesArray.length()) {
                    val jsonObject = themesArray.optJSONObject(i)
                    jsonObject?.let {
                        // These entries are parsed with toDyTheme(1), while the search, category
                        // and author loaders pass 0.
                        val theme = it.toDyTheme(1)
                        themes.add(theme)
                    }
                }

                val dao = database.dyThemesDao()
                // Each theme is upserted and marked downloaded. downloads and liked are set only
                // for a row id of 0 or more, and only status 1 entries are passed to onFinish.
                val activeThemes = themes.map {
                    val (id, downloads) = dao.upsert(it)

                    it.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, it.packageName)

                    if (id >=0){
                        it.downloads = downloads
                        it.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, id)
                        it.copy(id)

                    } else it

                }.filter {
                    it.status == 1
                }
                onFinish(activeThemes, totalPages, null)
                return
            } else if (response.code() == 401) {
                // Unauthorized: reset the client and retry
                val result = resetClient(context)
                // A 401 whose reset fails returns without calling onFinish.
                if (result)
                    getThemes(context, page, lastLocalTime, onFinish, retryCount + 1)
                return

            } else {
                // Other error codes are logged and fall through to the generic onFinish error at
                // the end.
                val code = response.code()
                logMessage("code:$code=> Response: ${response.errorBody()?.string()}")
            }
        } catch (e: Exception) {
            logMessage("Error while loading getThemes: ${e.message}")

            onFinish(emptyList(), 1, e.message ?: " Unknown error occurred")
            return
        }

        onFinish(emptyList(), 1, "code=> Unknown error occurred")
    }




    // All themes data based on type & id. Returns (themes list, totalPages)
    suspend fun getThemesByTypeId(
        context: Context,
        queryType: QueryType,
        queryId: Int,
        page: Int,
        retryCount: Int = 0
    ): Pair<List<DyThemeEntity>, Int> {
        // Every failure returns an empty list with 1 as the page count.
        if (!isNetworkAvailable(context)) {
            return Pair(emptyList(), 1)
        }
        if (retryCount >= MAX_RETRY) {
            logMessage("Retry attempts exceeded, Please try again")
            return Pair(emptyList(), 1)
        }
        if (apiService == null) {
            val initResult = init(context)
            if (initResult != InitResult.SUCCESS) {
                return Pair(emptyList(), 1)
            }
            return getThemesByTypeId(context, queryType, queryId, page, retryCount + 1)
        }

        try {
            // CATEGORY and COLOR use their own endpoints. Any other QueryType is treated as a tag
            // id.
            val response = when (queryType) {
                QueryType.CATEGORY -> apiService!!.getThemesByCategoryId(queryId, page)
                QueryType.COLOR -> apiService!!.getThemesByColorId(
                    queryId,
                    page
                )

                else -> apiService!!.getThemesByTagId(queryId, page)
            }

            // Forbidden: jump to the retry limit so the next call gives up
            if (response.code() == 403) {
                return getThemesByTypeId(context, queryType, queryId, page, retryCount + 2)
            }
            if (!response.isSuccessful) {
                if (response.code() == 401) {
                    val success = resetClient(context)
                    if (success) {
                        return getThemesByTypeId(context, queryType, queryId, page, retryCount + 1)
                    } else {
                        return Pair(emptyList(), 1)
                    }
                }
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                return Pair(emptyList(), 1)
            }

            val list = arrayListOf<DyThemeEntity>()
            // A null body becomes [], which JSONObject cannot parse. It throws, and the method
            // returns the empty result through the catch.
            val responseString = response.body()?.string() ?: "[]"
            val jsonObject = JSONObject(responseString)
            // totalPages defaults to 1 here, unlike in getThemes. The themes array is required.
            val totalPages = jsonObject.optInt("totalPages", 1)
            val jsonArray = jsonObject.getJSONArray("themes")
            for (o in 0 until jsonArray.length()) {
                val json = jsonArray.optJSONObject(o)
                if (json != null) {
                    val themeData: DyThemeEntity = json.toDyTheme(0)
                    list.add(themeData)
                }
            }
            // The stored count for the category, color or tag is set to the size of this page's
            // list, before filtering by status. Example: a page of 20 themes with 3 inactive
            // stores 20.
            when (queryType) {
                QueryType.CATEGORY -> {
                    database.dyCategoriesDao().updateCategoryCount(
                        queryId,
                        list.size,
                        TagType.Theme
                    )
                }

                QueryType.COLOR -> {
                    database.dyColorsDao().updateCount(queryId, list.size, TagType.Theme)
                }

                else -> {
                    database.dyTagsDao().updateCount(queryId, list.size, TagType.Theme)
                }
            }
            val themesDao = database.dyThemesDao()
            val newList = list.map { item ->
                val (id, downloads) = themesDao.upsert(item)
                item.downloaded =
                    DyLocalPrefRepository.isDownloadedTheme(context, item.packageName)
                if (id >= 0) {
                    item.downloads = downloads
                    item.liked = DyLocalPrefRepository.isLiked(
                        context,
                        TagType.Theme,
                        id
                    )
                    item.copy(id = id)
                } else {
                    item
                }
            }

            return Pair(newList.filter { it.status == 1 }.toList(), totalPages)
        } catch (e: Exception) {
            logMessage("Error while loading getThemesByTypeId: ${e.message}")
        }
        return Pair(emptyList(), 1)
    }


    /**
     * Load themes by creator/author
     * @param context Android context
     * @param author Author name
     * @param page Page number
     * @param retryCount Internal retry counter
     * @return Pair of (themes list, total pages)
     */
    suspend fun getThemesByAuthorName(
        context: Context,
        author: String,
        page: Int,
        retryCount: Int = 0
    ): Pair<List<DyThemeEntity>, Int> {
        if (!context.isNetworkAvailable()) {
            return Pair(emptyList(), 1)
        }
        if (retryCount >= MAX_RETRY) {
            logMessage("Retry attempts exceeded, Please try again")
            return Pair(emptyList(), 1)
        }

        // A null client runs init. Success retries with retryCount + 1, and failure returns the
        // empty page.
        val service = apiService ?: run {
            val initResult = init(context)
            if (initResult != InitResult.SUCCESS) {
                return Pair(emptyList(), 1)
            }
            return getThemesByAuthorName(context, author, page,retryCount + 1)
        }

        return try {
            // The author name is passed as given, not base64-encoded like the category and
            // top-item requests.
            val response = service.getThemesByCreator(author, page)

            when {
                // A 403 jumps straight to the retry limit
                response.code() == 403 -> {
                    getThemesByAuthorName(context, author, page, retryCount + 2)
                }
                response.isSuccessful -> {
                    val themes = mutableListOf<DyThemeEntity>()

                    // A null body becomes [], which JSONObject rejects. The exception is caught
                    // and the empty page is returned.
                    val respBody = response.body()?.string() ?: "[]"
                    val root = JSONObject(respBody)
                    
                    val totalPages = root.optInt("totalPages", 1)
                    val itemsArray = root.getJSONArray("themes")

                    for (i in 0 until itemsArray.length()) {
                        itemsArray.optJSONObject(i)?.let { jsonObject ->
                            logMessage("Theme-> ${jsonObject.toString(1)}")
                            val theme = jsonObject.toDyTheme(0)
                            themes.add(theme)
                        }
                    }
                    
                    val themesDao = database.dyThemesDao()
                    val updatedThemes = mutableListOf<DyThemeEntity>()
                    // Themes are upserted and marked as in the other theme loaders, then filtered
                    // to status 1.
                    themes.forEach { theme ->
                        val (id, downloads) = themesDao.upsert(theme)
                        theme.downloaded =
                            DyLocalPrefRepository.isDownloadedTheme(context, theme.packageName)
                        if (id >= 0) {
                            theme.downloads = downloads
                            theme.liked =
                                DyLocalPrefRepository.isLiked(context, TagType.Theme, id)
                            updatedThemes.add(theme.copy(id = id))
                        } else {
                            updatedThemes.add(theme)
                        }
                    }
                    Pair(updatedThemes.filter { it.status == 1 }.toList(), totalPages)
                }

                // 401 handling comes after the success branch. A 401 is not a 2xx, so it still
                // reaches this case.
                response.code() == 401 -> {
                    if (resetClient(context)) {
                        getThemesByAuthorName(context, author, page, retryCount + 1)
                    } else {
                        Pair(emptyList(), 1)
                    }
                }
                else -> {
                    logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                    Pair(emptyList(), 1)
                }
            }
        } catch (e: Exception) {
            logMessage("Error while loading getThemesByAuthorName: ${e.message}")
            Pair(emptyList(), 1)
        }
    }


    // Runs a theme search: checks connectivity and retries, parses the response,
    // stores the themes and marks which of them are downloaded or liked.
    suspend fun searchThemeQuery(
        context: Context,
        query: String,
        page: Int,
        retryCount: Int = 0
    ): Pair<List<DyThemeEntity>, Int> {

        if (!context.isNetworkAvailable()) {
            return Pair(emptyList(), 1)
        }

        if (retryCount >= MAX_RETRY) {
            logMessage("Retry attempts exceeded, Please try again")
            return Pair(emptyList(), 1)
        }

        val service = apiService ?: run {
            val initResult = init(context)
            if (initResult == InitResult.SUCCESS) {
                return searchThemeQuery(context, query, page, retryCount + 1)
            }
            return Pair(emptyList(), 1)
        }

        try {
            // The query text is passed as given. A 401 here is not reset; it is handled like any
            // other error.
            val response = service.searchTheme(query, page)

            if (response.code() == 403) {
                return searchThemeQuery(context, query, page, retryCount + 2)
            } else if (!response.isSuccessful) {
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                return Pair(emptyList(), 1)
            }

            val data = arrayListOf<DyThemeEntity>()

            val bodyData = response.body()?.string() ?: "{}"
            logMessage("Search Response=>$bodyData")

            val resData = JSONObject(bodyData)
            // totalPages defaults to 1. The themes array must be present, or else the catch
            // returns the empty result.
            val totalPages = resData.optInt("totalPages", 1)
            val themes = resData.getJSONArray("themes")
            val themesLength = themes.length()

            for (i in 0 until themesLength) {
                themes.optJSONObject(i)?.apply {
                    logMessage("Theme=> ${toString(1)}")
                    data.add(toDyTheme(0))
                }
            }

            val dao = database.dyThemesDao()
            val updatedData = mutableListOf<DyThemeEntity>()
            for (theme in data) {
                // upsert yields the stored id and the download count
                val (id, downloads) = dao.upsert(theme)
                theme.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, theme.packageName)
                if (id >= 0) {
                    theme.downloads = downloads
                    theme.liked = DyLocalPrefRepository.isLiked(
                        context,
                        TagType.Theme,
                        id
                    )
                    updatedData.add(theme.copy(id = id))
                } else {
                    updatedData.add(theme)
                }
            }

            return Pair(updatedData.filter {
                it.status == 1
            }.toList(), totalPages)

        } catch (e: Exception) {
            logMessage("Error while loading searchThemeQuery: ${e.message}")
        }

        return Pair(emptyList(), 1)
    }

    // Fetches a theme, stores it and reports the outcome through onFinish (null on success).
    suspend fun loadTheme(context: Context, id: String, source: String, onFinish: suspend (String?) -> Unit, retryCount: Int = 0): DyThemeEntity? {
        // Returns the stored active theme. onFinish gets null on success or a message on failure,
        // except when init fails or a 401 reset fails: then null is returned without a callback.
        if (!isNetworkAvailable(context)) {
            onFinish("Theme $id=> No Internet connection")
            return null
        }
        if (retryCount >= MAX_RETRY) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }

        val api = apiService ?: run {
            when (init(context)) {
                InitResult.SUCCESS -> {
                   return  loadTheme(context, id, source, onFinish, retryCount + 1)
                }

                else -> {}
            }
            return null
        }

        return try {
            // The id is passed through as a string.
            val response = api.getTheme(id)
            when {
                // A 403 adds 2 and recurses. From retryCount 0 this ends at the cap, with a
                // message sent to onFinish and a null result.
                response.code() == 403 -> loadTheme(context, id, source, onFinish, retryCount + 2)

                response.isSuccessful -> {
                    val json = response.body()?.string() ?: "{}"
                    logMessage("id: $id  code:${response.code()}=> Response: $json", true)
                    // The body is a single theme object, wrapped in a list so that the usual
                    // upsert-and-filter step can run.
                    val theme = JSONObject(json).toDyTheme(0).run { listOf(this) }
                    val themes = theme.map { tm ->
                        database.dyThemesDao().upsert(tm).run {
                            val id = first
                            val downloads = second
                            tm.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, tm.packageName)
                            if (id >= 0) {
                                tm.downloads = downloads
                                tm.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, id)
                                tm.copy(id = id)
                            } else tm
                        }
                    }.filter { it.status == 1 }
                    onFinish(null)
                    // If the theme's status is not 1, the filtered list is empty and first()
                    // throws NoSuchElementException. The catch turns that into an onFinish message
                    // and a null result.
                    themes.first()
                }

                else -> {
                    logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                    if (response.code() == 401) {
                        if (resetClient(context)) loadTheme(context, id, source, onFinish, retryCount + 1)
                        else null
                    } else {
                        onFinish("code:=> Unknown error occurred")
                        null
                    }
                }
            }
        } catch (e: Exception) {
            logMessage("Error while loading loadTheme: ${e.message}")
            onFinish(e.message ?: "code:=> Unknown error occurred")
            null
        }
    }


    /**
     * Asks the server for a theme's file path and returns the filePath field of the answer.
     * optString gives an empty string when the field is missing. Failures call onFinish with a
     * message and return null.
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
        if (retryCount >= MAX_RETRY) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme  $themeId=> Retry attempts exceeded, Please try again")
            return null
        }

        // Initialize API if null
        if (apiService == null) {
            // An init failure is reported with the same retry-exceeded text as the cap.
            val initResult = init(context)
            if (initResult != InitResult.SUCCESS) {
                onFinish("Theme  $themeId=> Retry attempts exceeded, Please try again")
                return null
            }
            return downloadTheme(context, themeId, onFinish, retryCount + 1)
        }

        try {
            val response = apiService!!.downloadTheme(themeId)
            return when {
                response.code() == 403 -> {
                    downloadTheme(context, themeId, onFinish, retryCount + 2)
                }

                response.isSuccessful -> {
                    val responseBody = response.body()?.string() ?: "{}"
                    JSONObject(responseBody).optString("filePath")
                }

                else -> {
                    val code = response.code()
                    val responseError = response.errorBody()?.string()
                    logMessage("code:$code=> Response: $responseError")
                    // A 401 resets and retries with retryCount + 1. Otherwise onFinish reports the
                    // code.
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
            onFinish(e.message ?: ("code:=> " + "Unknown error occurred"))
            return null
        }
    }

    /**
     * Sends a like for a theme and returns success when the server accepts it. Offline, cap, init
     * and exception failures call onFinish. A non-2xx other than 403 returns null without calling
     * onFinish, and a 401 is not reset here.
     */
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
        if (retryCount >= MAX_RETRY) {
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



    // Loads a page of wallpapers changed since lastLocalTime, stores them in the database
    // and reports the active ones through onFinish.
    suspend fun getWallpapers(
        context: Context,
        page: Int,
        lastLocalTime: Long,
        onFinish: suspend (List<DyWallpaperEntity>, Int, String?) -> Unit,
        retryCount: Int = 0
    ) {

        // Offline and cap failures call onFinish with an empty list, 1 as the page count and a
        // message. A failed init returns without calling it.
        if (!isNetworkAvailable(context)) {
            onFinish(emptyList(), 1, "Wallpapers=> No Internet connection")
            return
        }
        if (retryCount >= MAX_RETRY) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish(
                emptyList(),
                1,
                "Wallpapers=> Retry attempts exceeded, Please try again"
            )
            return
        }
        if (apiService == null) {
            val initResult = init(context)
            if (initResult != InitResult.SUCCESS) return
            getWallpapers(
                context,
                page,
                lastLocalTime,
                onFinish,
                retryCount + 1
            )
            return
        }
        try {
            // lastLocalTime goes out as an ISO-8601 date, as in getThemes.
            val iso = convertMillisToISO8601(lastLocalTime)
            logMessage(
                "Wallpaper date:" + iso,
                true
            )
            val response = apiService!!.getRecentWallpapers(page, iso)
            if (response.code() == 403) {
                getWallpapers(
                    context,
                    page,
                    lastLocalTime,
                    onFinish,
                    retryCount + 2
                )
                return
            }
            if (response.isSuccessful) {
                val wallpapersList = arrayListOf<DyWallpaperEntity>()
                val messageBody = response.body()?.string() ?: "{}"
                val responseJson = JSONObject(messageBody)
                val total = responseJson.optInt("total")
                val responsePage = responseJson.optInt("page")
                // totalPages defaults to 0 when absent. A missing wallpapers array throws into the
                // catch, which reports through onFinish.
                val totalPages = responseJson.optInt("totalPages")
                val wallpapers = responseJson.getJSONArray("wallpapers")
                logMessage(
                    "wallpapers: $page code:${response.code()}=> Response: ${wallpapers.length()}"
                )
                for (index in 0 until wallpapers.length()) {
                    wallpapers.optJSONObject(index)?.let {
                        // Entries are parsed with toDyWallpaper(1), just as getThemes parses with
                        // toDyTheme(1).
                        wallpapersList.add(
                            it.toDyWallpaper(1)
                        )
                    }
                }
                val dao = database.dyWallpapersDao()
                // Each wallpaper is upserted and its liked flag is looked up with the parsed id.
                // The row id is applied only when it is 0 or more.
                val newlyItemsInserted = wallpapersList.map {
                    val rowId = dao.upsert(it)
                    val isDownloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, uuid = it.uuid)
                    it.downloaded = isDownloaded
                    it.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
                    if (rowId >= 0) {
                        it.copy(id = rowId)
                    } else it
                }
                val activeItems = newlyItemsInserted.filter {
                    it.status == 1
                }.toList()
                onFinish(activeItems, totalPages, null)
                return
            }
            logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
            // A 401 resets and retries. When the reset fails, or for any other error code,
            // onFinish gets the generic error below.
            if(response.code() == 401){
                val resetResult = resetClient(context)
                if(resetResult){
                    getWallpapers(
                        context,
                        page,
                        lastLocalTime,
                        onFinish,
                        retryCount + 1
                    )
                    return
                }
            }
        } catch (e: Exception) {
            logMessage("Error while loading getwallpapers: ${e.message}")
            onFinish(emptyList(), 1, e.message ?: "code:=> Unknown error occurred")
            return
        }
        onFinish(emptyList(), 1, "code:=> Unknown error occurred")
    }



    // Loads a page of wallpapers for a category, color or tag, stores them and updates the
    // matching count. Returns the entries with status 1 and the total page count.
    suspend fun getWallpapersByTypeId(
        context: Context,
        type: QueryType,
        id: Int,
        page: Int,
        retry: Int
    ): Pair<List<DyWallpaperEntity>, Int> {
        // Every failure returns an empty list with 1 as the page count.
        if (!context.isNetworkAvailable()) {
            return Pair(emptyList(), 1)
        }
        if (retry >= MAX_RETRY) {
            logMessage("Retry attempts exceeded, Please try again")
            return Pair(emptyList(), 1)
        }
        if (apiService == null) {
            if (init(context) != InitResult.SUCCESS) {
                return Pair(emptyList(), 1)
            }
            return getWallpapersByTypeId(context, type, id, page, retry + 1)
        }
        // Declared outside the try so the error return below can use it. It only changes after a
        // successful parse.
        var totalPages = 1
        try {
            val response = when (type) {
                QueryType.CATEGORY -> apiService!!.getWallpapersByCategoryId(id, page)
                QueryType.COLOR -> apiService!!.getWallpapersByColorId(id, page)
                else -> apiService!!.getWallpapersByTagId(id, page)
            }

            // A 403 adds 2. Unlike getThemesByTypeId, a 401 is not reset here; it returns the
            // empty page like other errors.
            if (response.code() == 403) {
                return getWallpapersByTypeId(context, type, id, page, retry + 2)
            }
            if (!response.isSuccessful) {
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                return Pair(emptyList(), totalPages)
            }

            val list: MutableList<DyWallpaperEntity> = mutableListOf()
            val responseString = response.body()?.string() ?: "{}"
            val jsonResponse = JSONObject(responseString)
            totalPages = jsonResponse.optInt("totalPages", 1)
            val wallpapersArray = jsonResponse.getJSONArray("wallpapers")
            for (i in 0 until wallpapersArray.length()) {
                val item = wallpapersArray.optJSONObject(i) ?: continue
                val wallpaper = item.toDyWallpaper(0)
                list.add(wallpaper)
            }
            // The stored count is set to this page's list size, before the status filter.
            when (type) {
                QueryType.CATEGORY -> {
                    database.dyCategoriesDao().updateCategoryCount(
                        id,
                        list.size,
                        TagType.Wallpaper
                    )
                }

                QueryType.COLOR -> {
                    database.dyColorsDao().updateCount(
                        id,
                        list.size,
                        TagType.Wallpaper
                    )
                }


                else -> {
                    database.dyTagsDao().updateCount(
                        id,
                        list.size,
                        TagType.Wallpaper
                    )
                }
            }
            val newWallpapers = mutableListOf<DyWallpaperEntity>()

            // Each wallpaper is upserted and marked. The row id is applied only when it is 0 or
            // more, and liked is looked up with the parsed id.
            database.dyWallpapersDao().let { dao ->
                for (item in list) {
                    val newId = dao.upsert(item)
                    val downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, item.uuid)
                    item.downloaded = downloaded
                    item.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, item.id)
                    if (newId >= 0) {
                        newWallpapers.add(item.copy(id = newId))
                    } else {
                        newWallpapers.add(item)
                    }
                }
            }
            return Pair(newWallpapers.filter { it.status == 1 }.toList(), totalPages)
        } catch (exce: Exception) {
            logMessage("Error while loading getWallpapersByTypeId: ${exce.message}")
        }
        return Pair(emptyList(), 1)
    }


    /**
     * Cap used only by getWallpapersByAuthorName. It has the same value as MAX_RETRY.
     */
    private const val MAX_RETRY_COUNT = 2


    /**
     * Loads a page of a creator's wallpapers, upserts them and returns the active ones with the
     * total page count. Every failure returns an empty list with 1 page. The author is passed as
     * given.
     */
    suspend fun getWallpapersByAuthorName(context: Context, author: String, page: Int, retryCount:Int = 0): Pair<List<DyWallpaperEntity>, Int> {
        if (!context.isNetworkAvailable()) {
            return Pair(listOf(), 1)
        }
        if (retryCount >= MAX_RETRY_COUNT) {
            logMessage("Retry attempts exceeded, Please try again")
            return Pair(listOf(), 1)
        }
        if (apiService == null) {
            if (init(context) == InitResult.SUCCESS) {
                return getWallpapersByAuthorName(context, author, page, retryCount +1)
            }
            return Pair(listOf(), 1)
        }
        try {
            val response = apiService!!.getWallpapersByCreator(author, page)
            if (response.code() == 403) {
                // Forbidden: the next call hits the retry limit
                return getWallpapersByAuthorName(context, author, page, retryCount +2)
            }
            if (!response.isSuccessful) {
                if (response.code() == 401) {
                    if (resetClient(context)) {
                        return getWallpapersByAuthorName(context, author, page,retryCount + 1)
                    }
                    return Pair(listOf(), 1)
                }
                logMessage("code:" + response.code() + "=> Response: " + response.errorBody()?.string())
                return Pair(listOf(), 1)
            }
            var wallpapers = mutableListOf<DyWallpaperEntity>()
            // A null body becomes [], which JSONObject rejects. The exception is caught and the
            // empty page is returned.
            val jsonStr = response.body()?.string() ?: "[]"

            val jsonObj = JSONObject(jsonStr)
            val totalPages:Int = jsonObj.optInt("totalPages", 1)
            val wallpapersElements = jsonObj.getJSONArray("wallpapers")

            (0 until wallpapersElements.length()).forEach { index ->
                wallpapersElements.optJSONObject(index)?.let { json ->
                    val themeWallpaper = json.toDyWallpaper(0)
                    wallpapers.add(themeWallpaper)
                }
            }
            val dbWallpapers = database.dyWallpapersDao()
            val storedWallpapers = wallpapers.map {
                val rowId = dbWallpapers.upsert(it)
                it.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, it.uuid)
                it.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
                if (rowId >= 0) {
                    it.copy(rowId)
                } else it
            }.filter { it.status == 1 }
            return Pair(storedWallpapers, totalPages)
        }
        catch (exception: Exception) {
            logMessage("Error while loading getWallpapersByAuthorName: ${exception.message}")
        }
        return Pair(listOf(), 1)
    }



    /**
     * Searches wallpapers by text, page 1 by default, and returns the active results with the
     * total page count. A 403 adds 2 to the retry count. A 401 is not reset: like other errors and
     * exceptions, it returns an empty list with 1 page.
     */
    suspend fun searchWallpaperQuery(
        context: Context,
        query: String,
        page: Int = 1,
        retryCount: Int = 0
    ): Pair<List<DyWallpaperEntity>, Int> {
        if (!context.isNetworkAvailable()) {
            return Pair(emptyList(), 1)
        }
        if (retryCount >= MAX_RETRY) {
            logMessage("Retry attempts exceeded, Please try again")
            return Pair(emptyList(), 1)
        }
        val api = apiService
        if (api == null) {
            val initResult = init(context)
            if (initResult != InitResult.SUCCESS) {
                return Pair(emptyList(), 1)
            }
            return searchWallpaperQuery(context, query, page, (retryCount + 1))
        }
        return try {
            val response = api.searchWallpaper(query, page)
            // A 403 pushes the retry count past the limit
            if (response.code() == 403) {
                return searchWallpaperQuery(context, query, page, (retryCount + 2))
            }
            if (response.isSuccessful) {
                val wallpaperDataList = ArrayList<DyWallpaperEntity>()
                // totalPages defaults to 1. A missing wallpapers array throws into the catch.
                val jsonObject = JSONObject(response.body()?.string() ?: "{}")
                val totalPages = jsonObject.optInt("totalPages", 1)

                val wallpapersJsonArray = jsonObject.getJSONArray("wallpapers")
                for (i in 0 until wallpapersJsonArray.length()) {
                    val wallpaperJsonObject = wallpapersJsonArray.optJSONObject(i)
                    if (wallpaperJsonObject != null) {
                        wallpaperDataList.add(wallpaperJsonObject.toDyWallpaper(0))
                    }
                }
                val storedWallpapers = database.dyWallpapersDao()
                    .let { wallpaperDao ->
                        wallpaperDataList.map {
                            val rowId = wallpaperDao.upsert(it)
                            it.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, it.uuid)
                            it.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
                            if (rowId >= 0) {
                                it.copy(id = rowId)
                            } else {
                                it
                            }
                        }.filter { it.status == 1 }
                    }
                Pair(storedWallpapers, totalPages)
            } else {
                logMessage(
                    "code:" + response.code().toString() + "=> Response: " + response.errorBody()
                        ?.string()
                )
                Pair(emptyList(), 1)
            }
        } catch (e: Exception) {
            logMessage("Error while loading searchWallpaperQuery: " + e.message)
            Pair(emptyList(), 1)
        }
    }



    suspend fun loadWallpaper(
        context: Context,
        id: String, source: String,
        onFinish: suspend (error: String?) -> Unit,
        retryCount: Int
    ): DyWallpaperEntity? {

        // Returns the stored active wallpaper. onFinish gets null on success and a message on
        // failure, except that a failed init returns null without calling it.
        if (!context.isNetworkAvailable()) {
            onFinish("Theme $id=> No Internet connection")
            return null
        }

        if (retryCount >= MAX_RETRY) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }

        if (apiService == null) {
            val initResult = init(context)
            if (initResult == InitResult.SUCCESS) {
                return loadWallpaper(context, id, source, onFinish, retryCount + 1)
            } else {
                return null
            }
        }

        try {
            val response = apiService!!.getWallpaper(id)
            if (response.code() == 403) {
                return loadWallpaper(context, id, source, onFinish, retryCount + 2)
            } else if (!response.isSuccessful) {
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                if (response.code() == 401) {
                    val resetClientSuccess = resetClient(context)
                    if (resetClientSuccess) {
                        return loadWallpaper(context, id, source, onFinish, retryCount + 1)
                    }
                }
            } else {
                val responseBody = response.body()?.string() ?: "{}"
                val currentWallpaper = listOf(JSONObject(responseBody).toDyWallpaper(0))
                val allWallpaper = buildList {
                    val dao = database.dyWallpapersDao()
                    for(wallpaper in currentWallpaper) {
                        val id = dao.upsert(wallpaper)
                        wallpaper.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, wallpaper.uuid)
                        wallpaper.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, wallpaper.id)
                        if (id >= 0) {
                            add(wallpaper.copy(id = id))
                        } else {
                            add(wallpaper)
                        }
                    }
                }
                // A wallpaper whose status is not 1 leaves the list empty, so first() throws
                // NoSuchElementException. The catch reports this through onFinish and returns
                // null.
                val selectedEntity = allWallpaper.filter { it.status == 1 }.toList().first()
                onFinish(null)
                return selectedEntity
            }
        }catch (ex: Exception){
            logMessage("Error while loading loadWallpaper: ${ex.message}")
            onFinish(ex.message?: "code:=> Unknown error occurred")
            return null
        }
        onFinish("code:=> Unknown error occurred")
        return null
    }
    // Wallpaper download and like requests, which retry on failure and report errors through a callback.

    suspend fun downloadWallpaper(
        context: Context,
        id: Int,
        onFinish: suspend (String) -> Unit,
        retryCount: Int
    ): String? {
        // Asks for a wallpaper's file path and returns the lower-case filepath field of the
        // answer, or an empty string when it is missing. Failures call onFinish and return null. A
        // 401 is not reset here.
        if (!isNetworkAvailable(context)) {
            onFinish("Theme $id=> No Internet connection")
            return null
        }
        if (retryCount >= MAX_RETRY) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }
        if (apiService == null) {
            if (init(context) != InitResult.SUCCESS) {
                onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
                return null
            }
            return downloadWallpaper(context, id, onFinish, retryCount + 1)
        }
        return try {
            val response = apiService!!.downloadWallpaper(id)
            if (response.code() == 403) {
                // A forbidden response gets one last attempt at most
                downloadWallpaper(context, id, onFinish, retryCount + 2)
            } else if (response.isSuccessful) {
                val body = response.body()?.string() ?: "{}"
                JSONObject(body).optString("filepath")
            } else {
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                onFinish("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                null
            }
        } catch (ex: Exception) {
            logMessage("Error while loading downloadWallpaper: ${ex.message}")
            onFinish(ex.message ?: "code:=> Unknown error occurred")
            null
        }
    }


    /**
     * Sends a like for a wallpaper and returns success on a 2xx. Offline, cap, init failure and
     * exceptions call onFinish. Any other non-2xx returns null without calling it, and a 401 is
     * not reset.
     */
    suspend fun likeWallpaper(context: Context, id: Int, onFinish: suspend (String) -> Unit, retryCount: Int = 0): String? {
        if (!isNetworkAvailable(context)) {
            onFinish("Theme $id=> No Internet connection")
            return null
        }
        if (retryCount >= MAX_RETRY) {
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
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                null
            }
        } catch (ex: Exception) {
            logMessage("Error while loading likeWallpaper: ${ex.message}")
            onFinish(ex.message ?: "code:=> Unknown error occurred")
            null
        }
    }

    /** loadThemeMaster:
     *  Load Theme master
     * **/

    suspend fun loadThemeMaster(
        context: Context,
        retryCount: Int
    ): String? {
        val tag = "Theme Master"
        // Returns null on success and a message otherwise.
        if (!context.isNetworkAvailable()) {
            return "$tag=> No Internet connection"
        }

        if (retryCount >= MAX_RETRY) {
            logMessage("$tag=> Retry attempts exceeded, Please try again")
            return "$tag=> Retry attempts exceeded, Please try again"
        }


        // Waits 2 seconds once if a registration is running, which gives it time to set apiService
        // before the null check.
        if (initializing) {
            delay(2000)
        }
        if (apiService == null) {
            val result = init(context)
            if (result == InitResult.SUCCESS) {
                return loadThemeMaster(context, retryCount + 1)
            } else {
                return "Error initializing"
            }
        }
        try {
            // Each timestamp is the newest update time already stored for theme tags, colors or
            // categories, or 0 when none exist. An empty database therefore sends the ISO form of
            // time 0.
            val tagTS = database.dyTagsDao().getLatestTimeTags(TagType.Theme) ?: 0L
            val colorTS = database.dyColorsDao().getLatestTimeColors(TagType.Theme) ?: 0L
            val categoryTS = database.dyCategoriesDao().getLatestTimeCategory(TagType.Theme) ?: 0L
            val mainJson = JSONObject().apply {
                put("tagLastUpdate", convertMillisToISO8601(tagTS))
                put("categoryLastUpdate", convertMillisToISO8601(categoryTS))
                put("colorLastUpdate", convertMillisToISO8601(colorTS))
            }
            // The three timestamps are posted as a JSON body with a fixed, well-formed media type.
            val media = "application/json; charset=utf-8".toMediaTypeOrNull()!!
            val json = mainJson.toString()
            val body: RequestBody = RequestBody.create(media, json.trimIndent())

            val startLoad = SystemClock.elapsedRealtime()
            // The request runs on the IO dispatcher. It is timed with elapsedRealtime, which
            // wall-clock changes do not affect.
            val response = withContext(Dispatchers.IO) {
                apiService!!.loadThemeMaster(body)
            }
            val endResponse = SystemClock.elapsedRealtime()
            logMessage(
                "Code ${response.code()}" +
                        "⏱️ loadThemeMaster: Total Time = ${endResponse - startLoad}ms, RetryCount = $retryCount"
            )
            if (response.code() == 403) {
                return loadThemeMaster(context, retryCount + 2)
            }

            if (response.isSuccessful) {
                val responseT = response.body()?.string() ?: "{}"
                val obj = JSONObject(responseT)

                val tags = obj.optJSONArray("tags") ?: JSONArray()
                val colors = obj.optJSONArray("colors") ?: JSONArray()
                val categories = obj.optJSONArray("categories") ?: JSONArray()
                // The storage URL from the answer is normalized by toValidBaseFileUrl and
                // committed synchronously under storage_url_Theme.
                val storageUrl = obj.optString("storage_server_url").toValidBaseFileUrl()
                logMessage("Theme:storageUrl: $storageUrl  ,c: ${categories.length()}, c:${colors.length()} , t:${tags.length()} ")

                context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE).edit(commit = true) {
                    putString("storage_url_Theme", storageUrl)
                }
                val type = TagType.Theme
                // Each category, tag and color is upserted with TagType.Theme. An entry whose
                // status is false is stored with count -1 instead of its count, and a missing
                // status counts as true. A non-object entry makes optJSONObject return null; the
                // next call then throws into the catch, which ends the load with the exception
                // message.
                if (categories.length() > 0) {
                    database.dyCategoriesDao().let {
                        for (i in 0 until categories.length()) {
                            val obj = categories.optJSONObject(i)
                            val id = obj.optInt("id")
                            val name = obj.optString("name")

                            val time = obj.toTime()
                            val createdTime = obj.toCreatedTime()
                            val imagePath = obj.optString("imagePath")

                            val status = obj.optBoolean("status", true)
                            val count = if (status) obj.optInt("count")
                            else -1

                            it.upsert(
                                DyCategoryEntity(
                                    categoryId = id,
                                    name = name,
                                    imagePath = imagePath,
                                    updatedAt = time,
                                    createdAt = createdTime,
                                    count = count,
                                    tagType = type
                                )
                            )
                        }
                    }
                }
                if (tags.length() > 0) {
                    database.dyTagsDao().let {
                        for (i in 0 until tags.length()) {
                            val obj = tags.optJSONObject(i)
                            val id = obj.optInt("id")
                            val name = obj.optString("name")

                            val time = obj.toTime()
                            val createdTime = obj.toCreatedTime()

                            val status = obj.optBoolean("status", true)
                            val count = if (status) obj.optInt("count")
                            else -1
                            it.upsert(
                                DyTagsEntity(
                                    tagId = id,
                                    name = name,
                                    updatedAt = time,
                                    createdAt = createdTime,
                                    count = count,
                                    tagType = type
                                )
                            )
                        }
                    }
                }
                if (colors.length() > 0) {
                    database.dyColorsDao().let {
                        for (i in 0 until colors.length()) {
                            val obj = colors.optJSONObject(i)
                            val id = obj.optInt("id")
                            val name = obj.optString("name")

                            val time = obj.toTime()
                            val createdTime = obj.toCreatedTime()
                            val colorCode = obj.optString("hexCode")

                            val status = obj.optBoolean("status", true)
                            val count = if (status) obj.optInt("count")
                            else -1

                            it.upsert(
                                DyColorsEntity(
                                    colorId = id,
                                    name = name,
                                    hexCode = colorCode,
                                    updatedAt = time,
                                    createdAt = createdTime,
                                    count = count,
                                    tagType = type
                                )
                            )
                        }
                    }
                }


                return null
            } else {
                val code = response.code()
                val res = response.errorBody()?.string()

                logMessage("code:$code=> Response: $res")
                // A 401 resets and retries with retryCount + 1. A failed reset and every other
                // error return the generic message.
                if (response.code() == 401) {
                    if (resetClient(context)) {
                        return loadThemeMaster(context, retryCount + 1)
                    } else return "code:=> Unknown error occurred"
                } else {
                    return "code:=> Unknown error occurred"
                }
            }
        } catch (e: Exception) {
            logMessage("Error while Themes: loadThemeMaster " + e.message)
            return e.message ?: "code:=> Unknown error occurred"
        }
    }

    // Loads the wallpaper master data: it checks connectivity, retries and initialization, reads the last update
    // times from the database, requests the update and stores the returned tags, categories and colors.

    suspend fun loadWallpaperMaster(context: Context, retryCount: Int): String? {
        // Returns null on success and a message otherwise.
        if (!isNetworkAvailable(context))
            return "Wallpaper Master=> No Internet connection"

        if (retryCount >= MAX_RETRY) {
            logMessage("Wallpaper Master=> Retry attempts exceeded, Please try again")
            return "Wallpaper Master=> Retry attempts exceeded, Please try again"
        }
        if (initializing)
            delay(2000)
        if (apiService == null) {
            val initResult = init(context)
            if (initResult == InitResult.SUCCESS)
                return loadWallpaperMaster(context, retryCount + 1)

            return "Error initializing"
        }
        try {
            // Zero is used when no wallpaper tags, colors or categories are stored yet.
            val latestTagTime = database.dyTagsDao().getLatestTimeTags(TagType.Wallpaper) ?: 0L
            val latestColorTime =
                database.dyColorsDao().getLatestTimeColors(TagType.Wallpaper) ?: 0L
            val latestCategoryTime =
                database.dyCategoriesDao().getLatestTimeCategory(TagType.Wallpaper) ?: 0L

            val jsonObject = JSONObject().apply {
                put("tagLastUpdate", convertMillisToISO8601(latestTagTime))
                put("categoryLastUpdate", convertMillisToISO8601(latestCategoryTime))
                put("colorLastUpdate", convertMillisToISO8601(latestColorTime))
            }
            val body = RequestBody.create(
                "application/json; charset=utf-8".toMediaTypeOrNull()!!,
                jsonObject.toString().trimIndent()
            )
            val response = apiService!!.getWallpaperMasterUpdated(body)
            // Skipping past the retry limit makes the next call give up
            if (response.code() == 403)
                return loadWallpaperMaster(context, retryCount + 2)

            if (!response.isSuccessful) {
                logMessage(
                    "code:${response.code()}=> Response: ${response.errorBody()
                        ?.string()}"
                )
                // A 401 with a successful reset retries. Otherwise every error returns the generic
                // message.
                if (response.code() == 401)
                    if (resetClient(context))
                        return loadWallpaperMaster(context, retryCount + 1)

                return "code:=> Unknown error occurred"
            }
            val jsonResponse = response.body()?.string() ?: "{}"
            val jsonObj = JSONObject(jsonResponse)
            val tagArr: JSONArray = jsonObj.optJSONArray("tags") ?: JSONArray()
            val categoryArr = jsonObj.optJSONArray("categories") ?: JSONArray()
            val colorArr = jsonObj.optJSONArray("colors") ?: JSONArray()
            val server_url = jsonObj.optString("storage_server_url")
            val storageServerUrl = server_url.toValidBaseFileUrl()

            logMessage("WALL:storageUrl: $storageServerUrl  ,c: ${categoryArr.length()}, c:${colorArr.length()} , t:${tagArr.length()} ")
            val sharedPreference: SharedPreferences =
                context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
            // commit writes the storage URL synchronously, before the master data is stored.
            var editor: SharedPreferences.Editor = sharedPreference.edit()
            editor.putString("storage_url_Wallpaper", storageServerUrl)
            editor.commit()
            if (categoryArr.length() > 0) {
                val categoriesDao = database.dyCategoriesDao()
                for (i in 0 until categoryArr.length()) {
                    val categoryJson = categoryArr.optJSONObject(i)
                    // A false status stores count -1, and a missing status counts as true. A
                    // non-object entry throws into the catch.
                    val category = DyCategoryEntity(
                        categoryId = categoryJson.optInt("id"),
                        name = categoryJson.optString("name"),
                        imagePath = categoryJson.optString("imagePath"),
                        tagType = TagType.Wallpaper,
                        updatedAt = categoryJson.toTime(),
                        createdAt = categoryJson.toCreatedTime(),
                        count = if (categoryJson.optBoolean(
                                "status", true
                            )
                        ) categoryJson.optInt("count")
                        else -1
                    )
                    categoriesDao.upsert(category)
                }
            }

            if (tagArr.length() > 0) {
                val tagsDao = database.dyTagsDao()
                for (i in 0 until tagArr.length()) {
                    val tagsJson = tagArr.optJSONObject(i)
                    val tags = DyTagsEntity(
                        tagId = tagsJson.optInt("id"),
                        name = tagsJson.optString("name"),
                        tagType = TagType.Wallpaper,
                        updatedAt = tagsJson.toTime(),
                        createdAt = tagsJson.toCreatedTime(),
                        count = if (tagsJson.optBoolean(
                                "status", true
                            )
                        ) tagsJson.optInt("count")
                        else -1
                    )
                    tagsDao.upsert(tags)
                }
            }
            if (colorArr.length() > 0) {
                val colorsDao = database.dyColorsDao()
                for (i in 0 until colorArr.length()) {
                    val colorsJson = colorArr.optJSONObject(i)

                    val colors = DyColorsEntity(
                        colorId = colorsJson.optInt("id"),
                        name = colorsJson.optString("name"),
                        hexCode = colorsJson.optString("hexCode"),
                        tagType = TagType.Wallpaper,
                        updatedAt = colorsJson.toTime(),
                        createdAt = colorsJson.toCreatedTime(),
                        count = if (colorsJson.optBoolean(
                                "status", true
                            )
                        ) colorsJson.optInt("count")
                        else -1
                    )
                    colorsDao.upsert(colors)
                }
            }

            return null
        } catch (e: Exception) {
            logMessage("Error while Wallpapers:loadWallpaperMaster ${e.message}")
            return e.message ?: "code:$=> Unknown error occurred"
        }
    }



    /**
     * Insert Master Data
     *
     */
    suspend inline fun insertMaster(
        database: DyThemesDatabase,
        categoriesArr: JSONArray,
        tagsArr: JSONArray,
        colorsArr: JSONArray,
        tagType: TagType
    ) {
        // Upserts categories, tags and colors of the given tag type from JSON arrays. Here
        // createdAt is filled from toTime() and updatedAt from toCreatedTime(). There is no catch,
        // so a non-object entry's exception reaches the caller.
        if (categoriesArr.length() > 0) {
            val categories = database.dyCategoriesDao()
            for (index in 0 until categoriesArr.length()) {
                val obj = categoriesArr.optJSONObject(index)
                val id = obj.optInt("id")
                val name = obj.optString("name")
                val imgPath = obj.optString("imagePath")
                val createdAt = obj.toTime()
                val updatedAt = obj.toCreatedTime()
                val count = if (obj.optBoolean("status", true))
                    obj.optInt("count") else -1
                val category = DyCategoryEntity(
                    categoryId = id,
                    name = name,
                    imagePath = imgPath,
                    createdAt = createdAt,
                    updatedAt = updatedAt,
                    count = count,
                    tagType = tagType
                )
                categories.upsert(category)
            }
        }

        // Tags follow the same rule: a false status stores count -1.
        if (tagsArr.length() > 0) {
            val tags = database.dyTagsDao()
            for (index in 0 until tagsArr.length()) {
                val obj = tagsArr.optJSONObject(index)
                val id = obj.optInt("id")
                val name = obj.optString("name")
                val createdAt = obj.toTime()
                val updatedAt = obj.toCreatedTime()
                val count = if (obj.optBoolean("status", true))
                    obj.optInt("count") else -1
                val tag = DyTagsEntity(
                    tagId = id,
                    name = name,
                    createdAt = createdAt,
                    updatedAt = updatedAt,
                    count = count,
                    tagType = tagType
                )
                tags.upsert(tag)
            }
        }

        // Colors also carry hexCode, and a false status stores count -1.
        if (colorsArr.length() > 0) {
            val colors = database.dyColorsDao()
            for (index in 0 until colorsArr.length()) {
                val obj = colorsArr.optJSONObject(index)
                val id = obj.optInt("id")
                val name = obj.optString("name")
                val hexCode = obj.optString("hexCode")
                val createdAt = obj.toTime()
                val updatedAt = obj.toCreatedTime()
                val count = if (obj.optBoolean("status", true))
                    obj.optInt("count") else -1
                val color = DyColorsEntity(
                    colorId = id,
                    name = name,
                    hexCode = hexCode,
                    createdAt = createdAt,
                    updatedAt = updatedAt,
                    count = count,
                    tagType = tagType
                )
                colors.upsert(color)
            }
        }
    }

    /**
     * Insert Wallpapers into database
     *
     */
    private suspend inline fun insertWallpapers(
        context: Context,
        list: List<DyWallpaperEntity>
    ): List<DyWallpaperEntity> {
        // Upserts each wallpaper, marks it downloaded and liked, applies a non-negative row id by
        // copy, and returns only status 1 entries. liked is looked up with the parsed id.
        val wallpapersDao = database.dyWallpapersDao()
        val insertedList: MutableList<DyWallpaperEntity> = mutableListOf()
        for (wallpaper in list) {
            val rowId = wallpapersDao.upsert(wallpaper)
            wallpaper.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, wallpaper.uuid)
            wallpaper.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, wallpaper.id)
            if (rowId >= 0) {
                insertedList.add(wallpaper.copy(id = rowId))
            } else {
                insertedList.add(wallpaper)
            }
        }
        return insertedList.filter { it.status == 1 }.toList()
    }

    /**
     * Insert Themes into database
     *
     */
    private suspend inline fun insertThemes(
        context: Context,
        list: List<DyThemeEntity>
    ): List<DyThemeEntity> {
        // The DAO returns the row id and download count. downloads and liked are set only for a
        // row id of 0 or more, and only status 1 entries are returned.
        val themesDao = database.dyThemesDao()
        val insertedList: MutableList<DyThemeEntity> = mutableListOf()
        for (theme in list) {
            val (rowId, downloads) = themesDao.upsert(theme)
            theme.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, theme.packageName)
            if (rowId >= 0) {
                theme.downloads = downloads
                theme.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, rowId)
                insertedList.add(theme.copy(id = rowId))
            } else {
                insertedList.add(theme)
            }
        }
        return insertedList.filter { it.status == 1 }.toList()
    }

    /**
     * Insert top Themes into database, loading their colors
     *
     */
    private suspend inline fun insertTopThemes(
        context: Context,
        list: List<DyThemeEntity>
    ): List<DyThemeEntity> {
        val themesDao = database.dyThemesDao()
        val insertedList: MutableList<DyThemeEntity> = mutableListOf()
        for (theme in list) {
            val (rowId, downloads) = themesDao.upsert(theme)
            theme.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, theme.packageName)
            // Colors are looked up from the theme's colors field before the copy is made.
            theme.colorsList = database.dyColorsDao().getColorsList(theme.colors, TagType.Theme)
            println("Colors=>${theme.name} ${theme.colors} " +
                    " -count ${theme.colorsList.size} ${theme.colorsList.map { it.hexCode }.joinToString() }")
            if (rowId >= 0) {
                theme.downloads = downloads
                theme.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, rowId)
                insertedList.add(theme.copy(id = rowId))
            } else {
                insertedList.add(theme)
            }
        }
        return insertedList.filter { it.status == 1 }.toList()
    }

    /**
     * Dispose data
     *
     */
    fun dispose() {
        // Only clears the initializing flag. The client, database and uuid are kept, so a later
        // init can start at once.
        initializing = false
    }

    /**
     * Bridges a Play services Task to a coroutine. A success resumes with the result, and a
     * failure resumes by throwing the task's exception in the caller.
     */
    private suspend fun <T> Task<T>.await(): T = suspendCoroutine { cont ->
        this.addOnSuccessListener { cont.resume(it) }
        this.addOnFailureListener { cont.resumeWithException(it) }
    }

    /**
     * Sends a one-off request with a new OkHttpClient on the IO dispatcher and returns the raw
     * response body, which the caller must read and close. Headers are added in map order. A
     * non-GET request sends bodyParams as a form, and GET ignores them.
     */
    suspend fun execute(
        urlStr: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        bodyParams: Map<String, String> = emptyMap()
    ): ResponseBody = withContext(Dispatchers.IO) {
        // GET requests carry no body; other methods send the params as a form
        val requestBody = if (method == "GET") null else FormBody.Builder().apply {
            bodyParams.forEach { (key, value) -> add(key, value) }
        }.build()
        val request = Request.Builder()
            .url(urlStr)
            .apply { headers.forEach { (key, value) -> addHeader(key, value) } }
            .method(method, requestBody)
            .build()
        OkHttpClient().newCall(request).execute().body!!
    }

    /**
     * The background body of initDy. It ignores initActJob's Boolean result.
     */
    private suspend fun initDyJob(context: Context) {
        initActJob(context)
    }

    /** Builds the client, dropping one that is stale or was flagged by the interceptor. */
    private suspend fun initActJob(context: Context): Boolean {
        // Clearing a stale client first is what lets init get past its early SUCCESS return and
        // rebuild.
        if (apiService != null && shouldRecreateClient()) apiService = null
        return init(context) == InitResult.SUCCESS
    }

    /** The size the file host gives for url, -1 when it gives none. */
    private fun findFileSizeJob(url: String): Long = try {
        // A HEAD request, so no body is downloaded. A non-2xx, a missing or non-numeric
        // Content-Length, or any exception gives -1.
        OkHttpClient().newCall(Request.Builder().url(url).head().build()).execute().use {
            if (it.isSuccessful) it.header("Content-Length")?.toLongOrNull() ?: -1L else -1L
        }
    } catch (e: Exception) {
        -1L
    }

    /**
     * Blocking download that streams the body into the file and calls onDone once with the
     * outcome.
     */
    private fun downloadFileJob(url: String, onDone: (Boolean) -> Unit, file: File, progress: (Long, Long) -> Unit) {
        val done = try {
            OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body
                // A non-2xx response or a missing body returns false from use, before the file or
                // its directories are created.
                if (!response.isSuccessful || body == null) return@use false
                // contentLength is -1 when the server gives no length, and that -1 is passed to
                // progress as the total.
                val total = body.contentLength()
                // Missing parent directories are created. The file is opened only after a
                // successful response.
                file.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var read = 0L
                        var n: Int
                        // Each read returns at most 8192 bytes, and -1 at the end. progress gets
                        // the running total after each chunk. Example: a 20,000-byte body read in
                        // full chunks reports 8192, 16384 and 20000.
                        while (input.read(buffer).also { n = it } > 0) {
                            output.write(buffer, 0, n)
                            read += n
                            progress(read, total)
                        }
                    }
                }
                true
            }
        } catch (e: Exception) {
            // Any exception, including one thrown by progress, gives false.
            false
        }
        onDone(done)
    }

    /** The country lookup of the themes host; it answers in the GeoIP2 shape. */
    private val fetchCountry get() = "$BASE_URL/country".toHttpUrlOrNull()

    /**
     * Plain GET on a new OkHttpClient. A 2xx body is parsed as a JSON object; a non-2xx, an
     * unparsable body or a network error gives null.
     */
    private fun HttpUrl.loadJSON(): JSONObject? = try {
        OkHttpClient().newCall(Request.Builder().url(this).build()).execute().use {
            if (it.isSuccessful) JSONObject(it.body!!.string()) else null
        }
    } catch (e: Exception) {
        null
    }

    internal fun logMessage(message: String, print: Boolean = false) {
    }

}

/**
 * Events for a consumer to render, as a sealed hierarchy, so a when over them can be exhaustive
 * without an else branch.
 */
sealed class DyHomeEvent {
    data object NoRecord : DyHomeEvent()

    data object Loading : DyHomeEvent()

    /**
     * The message to show, plus an optional callback; null means no close action is attached.
     */
    data class ErrorMsg(val message: String, val onClose: (() -> Unit)?) : DyHomeEvent()

    /**
     * Carries the loaded items as List<Any>, so consumers must check each item's type.
     */
    data class Success(val response: List<Any>) : DyHomeEvent()

    data object ForceRetry : DyHomeEvent()

    /**
     * Names the tag type whose data finished loading.
     */
    data class SuccessLoading(val tagType: TagType) : DyHomeEvent()
}

/**
 * Callback shapes: a typed success value, a raw response body, a parsed JSON object or array that
 * may be null, a failure with a code and either a message or a throwable, and a version number as
 * Long.
 */
typealias OnSuccessHandler<T> = (data: T) -> Unit
typealias OnSuccessEffectHandler = (response: ResponseBody) -> Unit
typealias OnSuccessEffectHandler2 = (response: JSONObject?) -> Unit
typealias OnSuccessEffectHandler3 = (response: JSONArray?) -> Unit
typealias OnFailureHandler = (code: Int, message: String?) -> Unit
typealias OnFailureHandler2 = (code: Int, reason: Throwable?) -> Unit
typealias OnSuccessEffectHandlerPacks = (version: Long) -> Unit
