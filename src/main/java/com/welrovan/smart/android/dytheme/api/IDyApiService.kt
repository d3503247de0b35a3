package com.welrovan.smart.android.dytheme.api

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The Retrofit form of the themes API, relative to its base endpoint. */
interface IDyApiService {
    @FormUrlEncoded
    @POST("muser/create")
    suspend fun createUser(
        @Field("pass") pass: String, @Field("token") token: String, @Field("install_id") installId: String,
        @Field("region") region: String, @Field("app_type") appType: String, @Field("app_version") appVersion: Int,
        @Field("l1") l1: String, @Field("l2") l2: String, @Field("l3") l3: String, @Field("l4") l4: String,
    ): Response<ResponseBody>

    @FormUrlEncoded
    @POST("muser/update")
    suspend fun updateUser(@Field("app_version") versionCode: Int, @Field("token") token: String): Response<ResponseBody>

    @FormUrlEncoded
    @POST("muser/info")
    suspend fun updateUserInfo(
        @Field("app_version") versionCode: Int, @Field("token") token: String, @Field("l1") lat: String,
        @Field("l2") lon: String, @Field("l3") city: String, @Field("l4") state: String, @Field("l5") country: String,
    ): Response<ResponseBody>

    @FormUrlEncoded
    @POST("muser/version")
    suspend fun updateAppVersion(
        @Field("app_version") versionCode: Int, @Field("token") token: String,
        @Field("version_name") versionName: String, @Field("app_id") appId: String,
    ): Response<ResponseBody>

    @FormUrlEncoded
    @POST("report")
    suspend fun report(@Field("id") id: String, @Field("type") type: String, @Field("reason") reason: String, @Field("notes") notes: String): Response<ResponseBody>

    @GET("trending")
    suspend fun getTrending(@Query("type") type: String): Response<ResponseBody>

    @GET("categories")
    suspend fun getCategories(@Query("l3") city: String, @Query("l5") country: String, @Query("type") tagType: String): Response<ResponseBody>

    @GET("top")
    suspend fun getTopItems(@Query("l3") city: String, @Query("l5") country: String, @Query("type") type: String): Response<ResponseBody>

    @GET("{kind}/recent")
    suspend fun getRecent(@Path("kind") kind: String, @Query("page") page: Int, @Query("since") since: String): Response<ResponseBody>

    @GET("{kind}/{by}/{id}")
    suspend fun getBy(@Path("kind") kind: String, @Path("by") by: String, @Path("id") id: Int, @Query("page") page: Int): Response<ResponseBody>

    @GET("{kind}/creator")
    suspend fun getByCreator(@Path("kind") kind: String, @Query("author") author: String, @Query("page") page: Int): Response<ResponseBody>

    @GET("{kind}/search")
    suspend fun search(@Path("kind") kind: String, @Query("q") query: String, @Query("page") page: Int): Response<ResponseBody>

    @GET("{kind}/{id}")
    suspend fun getItem(@Path("kind") kind: String, @Path("id") id: String): Response<ResponseBody>

    /** action is "download" or "like". */
    @POST("{kind}/{id}/{action}")
    suspend fun count(@Path("kind") kind: String, @Path("id") id: Int, @Path("action") action: String): Response<ResponseBody>

    @POST("{kind}/master")
    suspend fun master(@Path("kind") kind: String, @Body body: RequestBody): Response<ResponseBody>
}
