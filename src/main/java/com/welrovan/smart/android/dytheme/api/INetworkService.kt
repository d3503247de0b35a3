/*
 * Declares every call the themes API offers as a suspend function that yields a NetworkResponse
 * around the raw ResponseBody, leaving JSON parsing to the caller. NetworkApi implements it over
 * the Retrofit service. LegacyNetworkApi delegates to a NetworkApi built on its own OkHttp client,
 * so both expose the same set. Theme and wallpaper calls come in matching pairs that differ only
 * in content type.
 */
package com.welrovan.smart.android.dytheme.api

import okhttp3.RequestBody
import okhttp3.ResponseBody

/** The themes API as DyApiService calls it; values marked B64 are sent Base64 encoded. */
interface INetworkService {
    /**
     * versionCode and token go with each user update; updateUserInfo adds the location strings to
     * the same pair.
     */
    suspend fun updateUser(versionCode: Int, token: String): NetworkResponse<ResponseBody>
    suspend fun updateUserInfo(versionCode: Int, token: String, lat: String, lon: String, city: String, state: String, country: String): NetworkResponse<ResponseBody>
    suspend fun updateAppVersion(versionCode: Int, token: String, versionName: String, appId: String): NetworkResponse<ResponseBody>
    suspend fun report(id: String, type: String, reason: String, notes: String): NetworkResponse<ResponseBody>
    suspend fun getTrending(type: String): NetworkResponse<ResponseBody>
    suspend fun getCategories(city: String, country: String, tagType: String): NetworkResponse<ResponseBody>

    /** Without a type, the top themes and wallpapers together. */
    suspend fun getTopItems(city: String, country: String, type: String = ""): NetworkResponse<ResponseBody>
    /**
     * page selects the page of the list; since is passed through as a String, and no format is
     * enforced here.
     */
    suspend fun getRecentThemes(page: Int, since: String): NetworkResponse<ResponseBody>
    /**
     * id is a server master id, the same number the masters table stores as remote_id.
     */
    suspend fun getThemesByCategoryId(id: Int, page: Int): NetworkResponse<ResponseBody>
    suspend fun getThemesByColorId(id: Int, page: Int): NetworkResponse<ResponseBody>
    suspend fun getThemesByTagId(id: Int, page: Int): NetworkResponse<ResponseBody>
    suspend fun getThemesByCreator(author: String, page: Int): NetworkResponse<ResponseBody>
    suspend fun searchTheme(query: String, page: Int): NetworkResponse<ResponseBody>
    suspend fun getTheme(id: String): NetworkResponse<ResponseBody>
    /**
     * The download and like calls take the numeric server id, while getTheme and getWallpaper take
     * a String id.
     */
    suspend fun downloadTheme(themeId: Int): NetworkResponse<ResponseBody>
    suspend fun likeTheme(themeId: Int): NetworkResponse<ResponseBody>
    suspend fun getRecentWallpapers(page: Int, since: String): NetworkResponse<ResponseBody>
    suspend fun getWallpapersByCategoryId(id: Int, page: Int): NetworkResponse<ResponseBody>
    suspend fun getWallpapersByColorId(id: Int, page: Int): NetworkResponse<ResponseBody>
    suspend fun getWallpapersByTagId(id: Int, page: Int): NetworkResponse<ResponseBody>
    suspend fun getWallpapersByCreator(author: String, page: Int): NetworkResponse<ResponseBody>
    suspend fun searchWallpaper(query: String, page: Int): NetworkResponse<ResponseBody>
    suspend fun getWallpaper(id: String): NetworkResponse<ResponseBody>
    suspend fun downloadWallpaper(id: Int): NetworkResponse<ResponseBody>
    suspend fun likeWallpaper(id: Int): NetworkResponse<ResponseBody>
    /**
     * The caller builds the request body; nothing here shapes it.
     */
    suspend fun loadThemeMaster(body: RequestBody): NetworkResponse<ResponseBody>
    suspend fun getWallpaperMasterUpdated(body: RequestBody): NetworkResponse<ResponseBody>
}
