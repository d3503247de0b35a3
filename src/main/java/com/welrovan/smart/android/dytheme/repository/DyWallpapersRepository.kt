package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.Helper
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity

/** The theme store's list of wallpapers. */
class DyWallpapersRepository : DyRepository<DyWallpaperEntity>() {

    /**
     * The wallpapers' first load: the master data shipped in the assets on a fresh install, the top
     * wallpapers (which also bring the server's update times), then the masters and the list state.
     */
    suspend fun load(context: Context, callback: suspend (Boolean) -> Unit) {
        // The database is opened before any query below, since every later step reads or writes
        // it.
        checkInitDb(context)
        // The wallpaper colour master has no latest time only before any master was stored, so the
        // asset copy is written once, on a fresh database.
        if (database.dyColorsDao().getLatestTimeColors(TagType.Wallpaper) == null) Helper.initMasterInDB(context, database)
        // Top wallpapers are fetched only when none are held; a list already held is kept as it
        // is.
        if (getAllTopItems().isEmpty()) setTopItems(getTopItems(context))
        loadMasters(context, TagType.Wallpaper, callback)
    }

    override suspend fun getTopItems(context: Context) = DyApiService.getTopWallpaper(context, 0)

    override suspend fun loadRemoteMaster(context: Context) = DyApiService.loadWallpaperMaster(context, 0)

    /** Remote pages are loaded only while the server has wallpapers newer than the local ones. */
    override suspend fun initLatestTime(context: Context, prefUpdatedTime: Long) {
        // With no local wallpaper the time is 0, so any positive server time lets paging start.
        localLatestItemTime = database.dyWallpapersDao().getLatestTime() ?: 0L
        canLoadMore = localLatestItemTime < prefUpdatedTime
    }

    override suspend fun loadRemoteItems(context: Context, page: Int, onDone: suspend (List<DyWallpaperEntity>, Int, String?) -> Unit) =
        DyApiService.getWallpapers(context, page, localLatestItemTime, onDone, 0)

    override suspend fun getLocalItems(context: Context): List<DyWallpaperEntity> {
        checkInitDb(context)
        // Wallpapers already in the remote list are left out, matched by uuid, so none shows
        // twice. The downloaded and liked flags are read from the local prefs on every call.
        return database.dyWallpapersDao().getLocalWallpapers().filter { local -> remoteItems.none { it.uuid == local.uuid } }
            .onEach {
                it.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, it.uuid)
                it.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
            }
    }

    override suspend fun appendItems() {
        // Local copies of wallpapers a remote page brought are dropped by uuid, so only the remote
        // copy stays.
        localItems.removeAll { local -> remoteItems.any { it.uuid == local.uuid } }
    }

    override suspend fun checkShouldLoadMore(list: List<DyWallpaperEntity>) {
        // Only an empty page ends paging; a non-empty one leaves canLoadMore as initLatestTime set
        // it.
        if (list.isEmpty()) canLoadMore = false
    }

    /** Counts the download on the server and gives the file's address on the file host. */
    override suspend fun getDownloadUrl(context: Context, item: DyWallpaperEntity) =
        getStorageUrl() + (DyApiService.downloadWallpaper(context, item.id, {}, 0)?.ifEmpty { null } ?: item.filePath)

    /**
     * No server call, so this download is not counted.
     */
    override suspend fun getDownloadUrlOnly(item: DyWallpaperEntity) = getStorageUrl() + item.filePath

    override fun getDownloadFile(context: Context, item: DyWallpaperEntity) = DyLocalPrefRepository.getWallpaperFile(context, item.uuid)

    override fun onDownloaded(context: Context, item: DyWallpaperEntity) = updateDownloaded(item)

    override fun updateDownloaded(item: DyWallpaperEntity) {
        item.downloaded = true
        updateItem(item)
    }

    override fun updateItem(item: DyWallpaperEntity) {
        for (list in listOf(topItems, remoteItems, localItems)) {
            // Only the first match by uuid in each list is replaced; lists without the item are
            // left untouched.
            val index = list.indexOfFirst { it.uuid == item.uuid }
            if (index >= 0) list[index] = item
        }
    }
}
