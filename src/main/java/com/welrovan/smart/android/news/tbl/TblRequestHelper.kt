/*
 * Builds the pieces of a request payload: a consent map, a structured user-agent description
 * (Sua), a user id and the current network type. loadSua first tries the user-agent JSON cached by
 * saveUaJson. Without a usable cache it loads about:blank in a WebView on the main thread, reads
 * navigator.userAgentData by script, and caches the result once it parses. A five-second timeout,
 * a parse failure or a missing result all fall back to buildSuaDynamically, which builds brands
 * from installed package versions. Consent values are read from their own preference file, apart
 * from the user-agent cache.
 */
package com.welrovan.smart.android.news.tbl

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.webkit.WebView
import android.webkit.WebViewClient

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.gson.Gson
import com.welrovan.smart.android.common.Crash
import com.welrovan.smart.android.news.tbl.model.Browser
import com.welrovan.smart.android.news.tbl.model.Platform
import com.welrovan.smart.android.news.tbl.model.Sua

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A singleton, so both preference-file names below are the same for every caller in the process.
 */
object TblRequestHelper {
    private const val PREFS_NAME = "ua_ch_prefs"
    private const val KEY_UA_JSON = "user_agent_data_json"
    /**
     * The consent file and key names are public, unlike the user-agent cache names, so code
     * outside this object can use the same names.
     */
    const val UMP_PREFS_NAME = "consent_info"
    const val KEY_EXISTS = "consent_exists"
    const val KEY_GDPR_APPLIES = "gdpr_applies"

    /**
     * Returns one of two shapes, never both: {"gdprApplies": true, "tcString": ...} when the
     * stored flag is true, otherwise {"exists": ...}. If nothing has been stored yet, gdpr_applies
     * reads false, so the result is {"exists": "TRUE_CONSENT"}.
     */
    fun buildConsentField(context: Context): Map<String, Any> {
        val umpPrefs = context.getSharedPreferences(UMP_PREFS_NAME, Context.MODE_PRIVATE)
        val consentField: MutableMap<String, Any> = HashMap()

        // GDPR 적용 여부 확인
        val gdprApplies = umpPrefs.getBoolean(KEY_GDPR_APPLIES, false)

        if (gdprApplies) {
            // GDPR 대상: TCF 문자열 추가
            consentField["gdprApplies"] = true
            // TCString은 IAB 표준 키인 "IABTCF_TCString"에서 읽어옵니다.
            // 주로 PreferenceManager 또는 별도 파일에 저장됨
            val tcPrefs =
                PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            // The TC string comes from the app's default shared preferences, not from the consent
            // file above; a missing value is sent as an empty string on the next line.
            val tcString = tcPrefs.getString("IABTCF_TCString", null)
            consentField["tcString"] = tcString ?: ""
        } else {
            // 비GDPR 대상: 일반 exists 값 전달
            val exists = umpPrefs.getString(KEY_EXISTS, null)
            consentField["exists"] = exists ?: "TRUE_CONSENT"
        }

        return consentField
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * later loadSua in the same process already sees the value.
     */
    fun saveUaJson(context: Context, json: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_UA_JSON, json)
            .apply()
    }

    /**
     * Returns null if saveUaJson has never run; loadSua treats that the same as an empty string.
     */
    private fun loadUaJson(context: Context): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_UA_JSON, null)
    }


    // --- Helper Functions for Version and Info ---

    private fun getVersionInfo(context: Context, pname: String): String? {
        // Yields null when the package is not installed, because getPackageInfo throws and the
        // catch swallows it, or when its versionName is null. Otherwise it yields only the major
        // part, e.g. "120.0.6099.43" gives "120".
        return try {
            val pi = context.packageManager.getPackageInfo(pname, PackageManager.GET_META_DATA)
            pi.versionName?.let {
                majorVersion(it)
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun getBrowserInfo(context: Context): Browser? {
        try {
            // A generic http link is resolved only to find which activity handles web links by
            // default; the URL is never opened.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com"))
            val resolveInfo = context.packageManager
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            val packageName = resolveInfo?.activityInfo?.packageName ?: return null
            val browserName = context.packageManager.let { resolveInfo.loadLabel(it).toString() }

            val pi = context.packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
            val version = pi.versionName?.let { majorVersion(it) }

            // A handler whose versionName is null produces no Browser at all, so the fallback in
            // buildSuaDynamically then adds nothing.
            return version?.let { Browser(browserName, listOf(it)) }
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Helper function to ensure the version string is treated as the major version (e.g., "142" from "142.0")
     */
    private fun majorVersion(versionName: String): String? {
        // Splits by "." and takes the first element (major version number)
        return versionName.split(".").firstOrNull()
    }

    // --- Main Function Builder ---

    fun buildSuaDynamically(context: Context): Sua {
        // Order matters: Chrome goes first, then the WebView package. The default-browser lookup
        // runs only when neither is installed, so the list holds at most two entries.
        val brands = mutableListOf<Browser>()

        // 1. Check for Chrome (Official Google Chrome)
        val chromeVersion = getVersionInfo(context, "com.android.chrome")
        chromeVersion?.let {
            brands.add(Browser("Google Chrome", listOf(it)))
        }

        // 2. Check for WebView (Often Chromium-based on generic Android)
        val webViewVersion = getVersionInfo(context, "com.google.android.webview")
        webViewVersion?.let {
            brands.add(Browser("Chromium", listOf(it)))
        }

        // 3. Fallback to the general browser
        if (brands.isEmpty()) {
            getBrowserInfo(context)?.let {
                brands.add(it)
            }
        }

        // This path always reports platform "Android" and mobile flag 1, whatever the device.
        return Sua(brands, Platform("Android"), 1)
    }

    // --- loadSua: UA-CH 직접 생성 ---
    suspend fun loadSua(context: Context): Sua = suspendCancellableCoroutine { cont ->
        val cachedJson = loadUaJson(context)
        // A cached value that fails to parse is only logged, and control falls through to the
        // WebView path below.
        if (!cachedJson.isNullOrEmpty()) {
            try {
                println("cachedJson=> $cachedJson")
                val ua = Gson().fromJson(cachedJson, UserAgentData::class.java)
                val brands = ua.brands.map { Browser(it.brand, listOf(it.version)) }
                // The boolean mobile field is sent as an integer: true becomes 1, false becomes 0.
                cont.resume(Sua(brands, Platform(ua.platform), if (ua.mobile) 1 else 0))
                // Returning here keeps the WebView work below from also being posted, so the
                // continuation is resumed only once.
                return@suspendCancellableCoroutine
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // A WebView must be created and driven on the main thread, so all work below is posted to
        // the main looper, even when loadSua is called from a background dispatcher.
        val mainHandler = Handler(Looper.getMainLooper())

        mainHandler.post {
            // This local flag shadows the object-level generated property for the rest of this
            // call.
            var generated = false
            val webView = WebView(context).apply {
                settings.javaScriptEnabled = true
            }

            val timeoutRunnable = Runnable {
                // This call's own generated flag lets only the first of its timeout and script
                // callback resume the continuation, since resuming it twice throws.
                if (!generated) {
                    generated = true
                    try { webView.destroy() } catch (_: Exception) {}
                    cont.resume(buildSuaDynamically(context))
                }
            }

            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    print("onPageFinished=>")
                    // Waits 500 ms after the blank page finishes before running the script.
                    mainHandler.postDelayed({
                        // The script returns serialized userAgentData when the API exists,
                        // otherwise the plain userAgent string. evaluateJavascript hands the
                        // result back JSON-encoded, as a quoted and escaped string.
                        view?.evaluateJavascript("(function() {\n" +
                                "    if (navigator.userAgentData) {\n" +
                                "        return JSON.stringify(navigator.userAgentData);\n" +
                                "    } else {\n" +
                                "        return navigator.userAgent;\n" +
                                "    }\n" +
                                "})()") { jsonString ->
                            println("jsonString=> $jsonString")
                            if (!generated) {
                                generated = true
                                // Cancels the five-second fallback, since this callback has
                                // already claimed the single resume.
                                mainHandler.removeCallbacks(timeoutRunnable)
                                try {
                                    // evaluateJavascript reports a null or undefined script result
                                    // as the text "null", so that text is treated like an empty
                                    // result.
                                    val result = if (!jsonString.isNullOrEmpty() && jsonString != "null") {
                                            // 1. 불필요한 따옴표(\") 제거
                                            val cleanJson = jsonString.trim('"').replace("\\\"", "\"")

                                            // 3. Gson 파싱을 위한 데이터 클래스 (userAgentData 구조와 일치)
                                            val ua = Gson().fromJson(cleanJson, UserAgentData::class.java)

                                            // 4. Sua 매핑 (thirdparty:Brand(version) 형식)
                                            val brands = ua.brands.map { Browser(it.brand, listOf(it.version)) }
                                            // The cleaned text is cached only once it has parsed, so
                                            // plain user agent text is never stored for the cache
                                            // check of later calls.
                                            saveUaJson(context, cleanJson)
                                            // If the plain userAgent string came back instead,
                                            // Gson throws before this line and the catch below
                                            // builds the fallback instead.
                                            Sua(brands, Platform(ua.platform), if (ua.mobile) 1 else 0)
                                        } else {
                                            buildSuaDynamically(context)
                                        }

                                    cont.resume(result)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    cont.resume(buildSuaDynamically(context))
                                } finally {
                                    // The WebView is destroyed on every outcome of this callback,
                                    // success or failure.
                                    view?.destroy()
                                }
                            }
                        }
                    }, 500)
                }
            }

            // Loading a blank page is only a way to get onPageFinished, which starts the script
            // step.
            webView.loadUrl("about:blank")
            // If the script result has not arrived within 5000 ms, timeoutRunnable resumes with
            // the package-based Sua.
            mainHandler.postDelayed(timeoutRunnable, 5000)
        }
    }

    fun getUserId(context: Context): String {
        // getAdvertisingIdInfo blocks and throws when called on the main thread, so callers must
        // use a background thread.
        val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)

        var adId: String? = advertisingIdInfo.id
        // A null advertising id is replaced by the value from Crash.getUserid.
        if(adId == null) {
            adId = Crash.getUserid(context)
        }

        return adId
    }

    /**
     * Field names must match the JSON keys of each brand entry, because Gson maps them by name.
     */
    data class Brand(
        val brand: String,
        val version: String
    )

    /**
     * Mirrors the serialized userAgentData: brands, mobile and platform, read both from the cache
     * and from fresh script output.
     */
    data class UserAgentData(
        val brands: List<Brand>,
        val mobile: Boolean,
        val platform: String
    )

    /**
     * This is separate from the local generated flag that loadSua uses inside each call.
     */
    var generated: Boolean = false

    /**
     * 현재 네트워크가 WiFi인지 MOBILE인지 반환
     */
    fun getCurrentNetworkType(context: Context): String {
        val cm =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // API 23 and newer use the active Network and its capabilities; older devices use the
        // NetworkInfo type on the other branch.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0(Marshmallow) 이상
            val network = cm.activeNetwork
            // Having no active network, or no capabilities for it, gives "unknown".
            val capabilities = cm.getNetworkCapabilities(network) ?: return "unknown"
            // Transports are checked in order, so a network that reports both Wi-Fi and cellular
            // is labelled "wifi".
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "unknown"
            }
        } else {
            // Android 5.1(API 22) 이하
            val info = cm.activeNetworkInfo
            // A missing or disconnected NetworkInfo gives "unknown", and so does any type other
            // than Wi-Fi, mobile or Ethernet.
            if (info != null && info.isConnected) {
                when (info.type) {
                    ConnectivityManager.TYPE_WIFI -> "wifi"
                    ConnectivityManager.TYPE_MOBILE -> "mobile"
                    ConnectivityManager.TYPE_ETHERNET -> "ethernet"
                    else -> "unknown"
                }
            } else {
                "unknown"
            }
        }
    }

}
