/*
 * Adapts each INetworkService call to one IDyApiService call run through a single wrapper, so
 * every result, error status or thrown exception arrives as a NetworkResponse. Theme and wallpaper
 * methods share the same generic service calls and differ only in the THEMES or WALLPAPERS string
 * they pass first. The by-category, by-colour and by-tag lookups differ only in a literal kind.
 */
package com.welrovan.smart.android.dytheme.api

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response

/** INetworkService over the Retrofit service. */
class NetworkApi(private val service: IDyApiService) : INetworkService {

    /**
     * Runs the lambda with service as its receiver. Success needs both a 2xx status and a non-null
     * body, so a 2xx with no body (for example 204) becomes an Error carrying that code and a null
     * message. A non-2xx response reads the whole error body into a String.
     */
    private suspend fun call(request: suspend IDyApiService.() -> Response<ResponseBody>): NetworkResponse<ResponseBody> = try {
        val response = service.request()
        val body = response.body()
        if (response.isSuccessful && body != null) NetworkResponse.Success(response.code(), body)
        else NetworkResponse.Error(response.code(), response.errorBody()?.string())
    } catch (e: Exception) {
        // Any exception thrown while calling, including one from reading the error body, ends up
        // here instead of reaching the caller.
        NetworkResponse.Exception(e)
    }

    override suspend fun updateUser(versionCode: Int, token: String) = call { updateUser(versionCode, token) }
    override suspend fun updateUserInfo(versionCode: Int, token: String, lat: String, lon: String, city: String, state: String, country: String) =
        call { updateUserInfo(versionCode, token, lat, lon, city, state, country) }
    override suspend fun updateAppVersion(versionCode: Int, token: String, versionName: String, appId: String) =
        call { updateAppVersion(versionCode, token, versionName, appId) }
    override suspend fun report(id: String, type: String, reason: String, notes: String) = call { report(id, type, reason, notes) }
    override suspend fun getTrending(type: String) = call { getTrending(type) }
    override suspend fun getCategories(city: String, country: String, tagType: String) = call { getCategories(city, country, tagType) }
    /**
     * type takes the interface's default of an empty string when the caller omits it, since an
     * override cannot restate a default.
     */
    override suspend fun getTopItems(city: String, country: String, type: String) = call { getTopItems(city, country, type) }
    override suspend fun getRecentThemes(page: Int, since: String) = call { getRecent(THEMES, page, since) }
    override suspend fun getThemesByCategoryId(id: Int, page: Int) = call { getBy(THEMES, "category", id, page) }
    override suspend fun getThemesByColorId(id: Int, page: Int) = call { getBy(THEMES, "color", id, page) }
    override suspend fun getThemesByTagId(id: Int, page: Int) = call { getBy(THEMES, "tag", id, page) }
    override suspend fun getThemesByCreator(author: String, page: Int) = call { getByCreator(THEMES, author, page) }
    override suspend fun searchTheme(query: String, page: Int) = call { search(THEMES, query, page) }
    override suspend fun getTheme(id: String) = call { getItem(THEMES, id) }
    /**
     * Download and like go through the same count call, told apart by the literal action string.
     */
    override suspend fun downloadTheme(themeId: Int) = call { count(THEMES, themeId, "download") }
    override suspend fun likeTheme(themeId: Int) = call { count(THEMES, themeId, "like") }
    override suspend fun getRecentWallpapers(page: Int, since: String) = call { getRecent(WALLPAPERS, page, since) }
    override suspend fun getWallpapersByCategoryId(id: Int, page: Int) = call { getBy(WALLPAPERS, "category", id, page) }
    override suspend fun getWallpapersByColorId(id: Int, page: Int) = call { getBy(WALLPAPERS, "color", id, page) }
    override suspend fun getWallpapersByTagId(id: Int, page: Int) = call { getBy(WALLPAPERS, "tag", id, page) }
    override suspend fun getWallpapersByCreator(author: String, page: Int) = call { getByCreator(WALLPAPERS, author, page) }
    override suspend fun searchWallpaper(query: String, page: Int) = call { search(WALLPAPERS, query, page) }
    override suspend fun getWallpaper(id: String) = call { getItem(WALLPAPERS, id) }
    override suspend fun downloadWallpaper(id: Int) = call { count(WALLPAPERS, id, "download") }
    override suspend fun likeWallpaper(id: Int) = call { count(WALLPAPERS, id, "like") }
    override suspend fun loadThemeMaster(body: RequestBody) = call { master(THEMES, body) }
    override suspend fun getWallpaperMasterUpdated(body: RequestBody) = call { master(WALLPAPERS, body) }

    /**
     * The two content-type strings passed as the first argument to the generic service calls.
     */
    private companion object {
        const val THEMES = "themes"
        const val WALLPAPERS = "wallpapers"
    }
}
