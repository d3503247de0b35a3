package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import com.welrovan.smart.android.dytheme.api.RxUpdateObserver
import java.io.File

/** A list of the theme store (themes or wallpapers) as its screens use it. */
interface IDyRepository<T> {
    fun canLoadMoreItem(): Boolean
    fun isLoading(): Boolean
    fun getStorageUrl(): String
    fun getAllTopItems(): List<T>
    fun setTopItems(topItems: List<T>)
    /**
     * Observers are held by key; deAttachObserver removes the one under the same key.
     */
    fun attachObserver(key: String, obs: RxUpdateObserver)
    fun deAttachObserver(key: String)
    suspend fun loadItems(context: Context, callback: suspend (List<T>, Boolean) -> Unit)
    fun dispose(clearTop: Boolean)
    /**
     * onProgress gets the progress as an Int; onDone gets whether it worked and the saved file,
     * which may be null.
     */
    fun download(context: Context, item: T, extractFile: Boolean, onProgress: (Int) -> Unit, onDone: (Boolean, File?) -> Unit)
    suspend fun getDownloadSize(context: Context, item: T): String

    /** The items kept from earlier loads. */
    suspend fun getLocalItems(context: Context): List<T>

    /** Where the item is saved: the folder a theme is extracted to, or the wallpaper's file. */
    fun getDownloadFile(context: Context, item: T): File
}
