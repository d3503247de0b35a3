package com.welrovan.smart.android.dytheme.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import retrofit2.Retrofit

/**
 * The themes API for older devices (API 23 and below): plain OkHttp calls to the base endpoint,
 * with authToken sent in place of the interceptor's uuid.
 */
class LegacyNetworkApi private constructor(private val client: OkHttpClient) :
    INetworkService by NetworkApi(
        Retrofit.Builder().baseUrl(DyApiService.BASE_ENDPOINT).client(client).build().create(IDyApiService::class.java)
    ) {

    /**
     * Every request carries authToken as the uuid header. The same client serves execute and the
     * delegated Retrofit calls.
     */
    constructor(authToken: String) : this(OkHttpClient.Builder().addInterceptor { chain ->
        chain.proceed(chain.request().newBuilder().header("uuid", authToken).build())
    }.build())

    /** A call by path; params go in the form of a POST or in the query of a GET. */
    suspend fun execute(path: String, method: String, params: Map<String, Any>): NetworkResponse<ResponseBody> =
        withContext(Dispatchers.IO) {
            try {
                // path is joined to BASE_ENDPOINT as text; a malformed result makes toHttpUrl
                // throw, which ends as Exception.
                val url = (DyApiService.BASE_ENDPOINT + path).toHttpUrl()
                val request = if (method == "GET") {
                    // Values go through toString, so page 2 is sent as "2".
                    Request.Builder().url(url.newBuilder().apply { params.forEach { (k, v) -> addQueryParameter(k, v.toString()) } }.build())
                } else {
                    Request.Builder().url(url).method(method, FormBody.Builder().apply { params.forEach { (k, v) -> add(k, v.toString()) } }.build())
                }
                // This is a blocking call, hence the switch to Dispatchers.IO above.
                val response = client.newCall(request.build()).execute()
                // A successful reply without a body throws on !! and is caught below as Exception.
                if (response.isSuccessful) NetworkResponse.Success(response.code, response.body!!)
                else NetworkResponse.Error(response.code, response.body?.string())
            } catch (e: Exception) {
                NetworkResponse.Exception(e)
            }
        }
}
