package com.welrovan.smart.android.dytheme.api

import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.welrovan.smart.android.common.Crash
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.dytheme.db.InitResult
import com.welrovan.smart.android.dytheme.utils.byShift
import java.security.cert.CertPathValidatorException
import kotlinx.coroutines.delay
import org.json.JSONObject
import retrofit2.Retrofit

object DyApiService {

    private var apiService: INetworkService? = null
    private var initializing: Boolean = false

    private val isLegacyDevice: Boolean
        get() = Build.VERSION.SDK_INT <= Build.VERSION_CODES.M


    /**
     * Once the client exists, every call returns SUCCESS at once. `attempts` counts the retries
     * that follow a failed region lookup.
     */
    suspend fun init(context: Context, attempts: Int): InitResult {
        if (apiService != null) return InitResult.SUCCESS

        // Give up after two retries
        if (attempts >= 2) {
            return InitResult.ATTEMPT_FAILED
        }

        // When another call is already initializing, wait four seconds and report on whether that
        // call built the client, without sending a second request.
        if (initializing) {
            delay(4000)
            return if (apiService != null) InitResult.SUCCESS else InitResult.ATTEMPT_FAILED
        }

        logMessage("Initializing attempt $attempts")
        initializing = true
        val sharedPreferences = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE)
        val uuid = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE).getString("uuid", "") ?: ""

        // A stored uuid means the user was already created, so only the client is built. Pending
        // location data is sent before a pending push token, and at most one of them is sent per
        // call.
        if (uuid.isNotEmpty()) {
            initClient(uuid, context)
            if (sharedPreferences.getBoolean("pending_l_data", false)) {
                val firebaseStatus = updateUserInfo(context)
                logMessage("firebase_status: ${firebaseStatus ?: "success"} ")
                initializing = false
                return InitResult.SUCCESS
            }
            if (sharedPreferences.getBoolean("pending_firebase", false)) {
                val token = getToken() ?: return InitResult.SUCCESS
                val firebaseStatus = updateFirebaseToken(context, token)
                logMessage("firebase_status: ${firebaseStatus ?: "success"} ")
                initializing = false
                return InitResult.SUCCESS
            }
            initializing = false
            return InitResult.SUCCESS
        }

        if (!context.isNetworkAvailable()) {
            initializing = false
            return InitResult.FAILED_NO_NETWORK
        }

        var region = sharedPreferences.getString("countryCode", "")
        if (region.isNullOrEmpty()) region = loadCountry(sharedPreferences.edit())
        // Clear the flag before recursing so that the nested call is not taken for a concurrent
        // one and made to wait. With attempts 0, two lookups with no region recurse with 1 and
        // then 2, which returns ATTEMPT_FAILED.
        if (region.isNullOrEmpty()) {
            delay(2000)
            initializing = false
            return init(context, attempts + 1)
        }

        var lat = ""
        var long = ""
        var city = ""
        var state = ""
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
            // A coordinate of exactly 0.0 counts as unknown and is sent as an empty string.
            if (latitude != 0.0) lat = latitude.toString()
            if (longitude != 0.0) long = longitude.toString()
        } else {
            // Without ip_data, location is flagged as pending so that a later call with a stored
            // uuid sends it through updateUserInfo.
            val edit = sharedPreferences.edit()
            edit.putBoolean("pending_l_data", true)
            edit.apply()
        }

        try {
            // Check if user_id is available before making network request
            val secretKey = Crash.getUserid(context)
            if (secretKey.isNullOrEmpty()) {
                initializing = false
                return InitResult.FAILED_NO_TOKEN
            }

            val now = SystemClock.elapsedRealtime()
            // With no push token, fall back to the install id as the token, but only if Play
            // Services is unavailable or a push update is already pending. The flag marks the
            // token for a later update.
            val token = getToken() ?: if (!isGooglePlayServicesAvailable(context) || sharedPreferences.getBoolean("pending_firebase", false)) {
                val edit = sharedPreferences.edit()
                edit.putBoolean("pending_token_update", true)
                edit.apply()
                secretKey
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

            val pass = "mdlekrohnl".byShift(-3)
            val b64 = "cmmmain".toBase64()

            // API 23 and below use LegacyNetworkApi. Both branches yield a NetworkResponse, so the
            // handling below is shared.
            val response = if (isLegacyDevice) {
                val params = mapOf(
                    "token" to token.toBase64(),
                    "install_id" to secretKey.toBase64(),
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
                val service = Retrofit.Builder()
                    .baseUrl("https://themes.example/javaapi/app/v1/")
                    .build().create(IDyApiService::class.java)
                try {
                    val retrofitResponse = service.createUser(
                        pass.toBase64(),
                        token.toBase64(),
                        secretKey.toBase64(),
                        region.toBase64(),
                        b64,
                        versionCode,
                        lat.toBase64(),
                        long.toBase64(),
                        city.toBase64(),
                        state.toBase64()
                    )
                    if (retrofitResponse.isSuccessful) {
                        val body = retrofitResponse.body()
                        if (body != null) NetworkResponse.Success(retrofitResponse.code(), body)
                        else NetworkResponse.Error(retrofitResponse.code(), "Empty response")
                    } else {
                        NetworkResponse.Error(retrofitResponse.code(), retrofitResponse.errorBody()?.string())
                    }
                } catch (e: Exception) {
                    // Retrofit failures become a NetworkResponse.Exception here rather than
                    // reaching the outer catch.
                    NetworkResponse.Exception(e)
                }
            }

            if (response.isSuccessful()) {
                // A missing body parses as an empty object, so the uuid is empty and the call ends
                // as ATTEMPT_FAILED.
                val data = response.body()?.string() ?: "{}"
                logMessage("code:${response.code()}=> Response: $data")
                val uuid = JSONObject(data).optString("uuid")
                if (uuid.isNotEmpty()) {
                    val edit = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE).edit()
                    // Saving the uuid makes later calls take the early return at the stored-uuid
                    // check.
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
            logMessage("Error CertPathValidatorException creating user: ${e.message}")
        } catch (e: Exception) {
            logMessage("Error while creating user: ${e.message}")
        }

        // Any failure, including a successful response without a uuid, ends here.
        initializing = false
        return InitResult.ATTEMPT_FAILED
    }

}
