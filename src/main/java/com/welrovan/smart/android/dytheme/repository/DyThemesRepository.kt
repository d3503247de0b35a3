package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.Helper
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity

/** The theme store's list of themes: the store's own, then the Play Store themes of the sources. */
class DyThemesRepository : DyRepository<DyThemeEntity>() {

    /**
     * The store's first load: the master data shipped in the assets on a fresh install, the top
     * themes (which also bring the server's update times), then the masters and the list state.
     */
    suspend fun load(context: Context, callback: suspend (Boolean) -> Unit) {
        checkInitDb(context)
        // Colour masters for themes with no update time mean a fresh install, so the shipped
        // masters are stored first.
        if (database.dyColorsDao().getLatestTimeColors(TagType.Theme) == null) Helper.initMasterInDB(context, database)
        // Top items are fetched only when none are held yet.
        if (getAllTopItems().isEmpty()) setTopItems(getTopItems(context))
        loadMasters(context, TagType.Theme, callback)
    }

    override suspend fun getTopItems(context: Context) = DyApiService.getTopThemes(context)

    override suspend fun loadRemoteMaster(context: Context) = DyApiService.loadThemeMaster(context, 0)

    /** Remote pages are loaded only while the server has themes newer than the local ones. */
    override suspend fun initLatestTime(context: Context, prefUpdatedTime: Long) {
        localLatestItemTime = database.dyThemesDao().getLatestTime() ?: 0L
        // With a local latest time of 1000 and a server time of 1500, loading is allowed; equal
        // times stop it.
        canLoadMore = localLatestItemTime < prefUpdatedTime
    }

    override suspend fun loadRemoteItems(context: Context, page: Int, onDone: suspend (List<DyThemeEntity>, Int, String?) -> Unit) =
        DyApiService.getThemes(context, page, localLatestItemTime, onDone, 0)

    override suspend fun getLocalItems(context: Context): List<DyThemeEntity> {
        checkInitDb(context)
        val dao = database.dyThemesDao()
        // Local items that a remote page already returned are dropped, so each theme appears once.
        return (dao.getLocalThemes() + dao.getAllPlayThemes()).filter { local -> remoteItems.none { it.uuid == local.uuid } }
            .onEach {
                // downloaded is recomputed from disk on each read rather than taken from the
                // stored JSON.
                it.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, it.packageName)
                it.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, it.id)
            }
    }

    override suspend fun loadPlayThemes(context: Context, callback: suspend (Boolean) -> Unit) {
        ThemesRepository.loadThemes(context, database, object : ThemesRepository.IThemeSyncListener {
            override suspend fun onAdded(themes: List<DyThemeEntity>?) {
                // Local items already read get the new ones; otherwise they come with the local items.
                if (localItems.isNotEmpty()) localItems.addAll(themes.orEmpty().filter { t -> localItems.none { it.uuid == t.uuid } })
            }

            override suspend fun onError(message: String) = callback(false)

            override suspend fun onSuccess() = callback(true)
        })
    }

    override suspend fun appendItems() {
        // Once remote pages arrive, an item stays in one list only, never both.
        localItems.removeAll { local -> remoteItems.any { it.uuid == local.uuid } }
    }

    override suspend fun checkShouldLoadMore(list: List<DyThemeEntity>) {
        // An empty page ends paging.
        if (list.isEmpty()) canLoadMore = false
    }

    /** Counts the download on the server and gives the file's address on the file host. */
    override suspend fun getDownloadUrl(context: Context, item: DyThemeEntity) =
        getStorageUrl() + (DyApiService.downloadTheme(context, item.id, {})?.ifEmpty { null } ?: item.filePath)

    /**
     * Unlike getDownloadUrl, this skips the server's download count and always uses the stored
     * filePath.
     */
    override suspend fun getDownloadUrlOnly(item: DyThemeEntity) = getStorageUrl() + item.filePath

    override fun getDownloadFile(context: Context, item: DyThemeEntity) = DyLocalPrefRepository.getThemeDir(context, item.packageName)

    override fun onDownloaded(context: Context, item: DyThemeEntity) = updateDownloaded(item)

    override fun updateDownloaded(item: DyThemeEntity) {
        item.downloaded = true
        updateItem(item)
    }

    override fun updateItem(item: DyThemeEntity) {
        // The same item may sit in several lists; each copy is replaced by uuid.
        for (list in listOf(topItems, remoteItems, localItems)) {
            val index = list.indexOfFirst { it.uuid == item.uuid }
            if (index >= 0) list[index] = item
        }
    }
}
