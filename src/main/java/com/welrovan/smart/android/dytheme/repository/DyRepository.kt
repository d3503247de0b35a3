/*
 * An abstract, generic repository that pages items from a server, falls back to items stored on
 * the device, downloads item files (optionally unzipping them) and formats download sizes. Callers
 * are expected to run loadMasters first: it refreshes master tag, color and category data when the
 * server timestamps kept in shared preferences are newer than the local database, and it resets
 * the item lists. loadItems is then called repeatedly; each network call goes through loadRemote,
 * which fetches the next page and, once no page is left, adds the local items. The flags loading
 * and canLoadMore and the counter page are shared by all of these calls, and dispose resets them.
 * Subclasses supply fetching, merging and URL logic through the abstract hooks, and registered
 * observers are notified on the main thread.
 */
package com.welrovan.smart.android.dytheme.repository

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.api.RxUpdateObserver
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.model.TrendingItem
import com.welrovan.smart.android.dytheme.utils.convertMillisToISO8601
import com.welrovan.smart.android.dytheme.utils.parseTimeToMs
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.log10
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class DyRepository<T> : IDyRepository<T> {

    /**
     * Items received from the server, accumulated across pages until dispose or loadMasters clears
     * them.
     */
    protected val remoteItems = mutableListOf<T>()
    /**
     * Items returned by getLocalItems, filled at most once per cycle because each loader first
     * checks that this list is empty.
     */
    protected val localItems = mutableListOf<T>()
    protected val topItems = mutableListOf<T>()
    /**
     * Number of remote pages requested so far; 0 means none yet, and loadRemote increments it
     * before each request.
     */
    protected var page = 0
    protected var partsQuery = ""

    /**
     * Read from preferences in loadMasters; while it is empty, getStorageUrl falls back to
     * DyApiService.BASE_FILE_URL.
     */
    private var baseStorageUrl = ""
    /**
     * Becomes false after an error, an empty page, the last page or an offline load, which makes
     * loadItems stop fetching; only dispose sets it back to true.
     */
    protected var canLoadMore = true
    protected var localLatestItemTime: Long = 0L
    protected lateinit var database: DyThemesDatabase
    /**
     * Guards loadItems against overlapping loads; sendToUI clears it on the main thread.
     */
    internal var loading = false

    private var topItemsLoaded = false

    /**
     * Observers keyed by caller-chosen strings, so registering the same key again targets the same
     * slot instead of adding a second entry.
     */
    internal val observers = mutableMapOf<String, RxUpdateObserver>()

    override fun canLoadMoreItem(): Boolean = canLoadMore
    override fun isLoading(): Boolean = loading
    override fun getStorageUrl(): String =
        if (baseStorageUrl.isEmpty()) DyApiService.BASE_FILE_URL else baseStorageUrl

    override fun getAllTopItems(): List<T> = this.topItems

    override fun setTopItems(topItems: List<T>) {
        this.topItems.clear()
        this.topItems.addAll(topItems)
        this.topItemsLoaded = true
    }

    override fun attachObserver(key: String, obs: RxUpdateObserver) {
        // A new key is inserted directly; an existing key is overwritten only through Map.replace,
        // which this code calls only on API level N or later.
        if (observers.containsKey(key).not()) observers[key] = obs else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) observers.replace(key, obs)
    }

    override fun deAttachObserver(key: String) {
        if (observers.containsKey(key)) observers.remove(key)
    }

    /**
     * Obtains the database lazily, once per instance; code that uses database directly relies on
     * loadMasters having called this first.
     */
    protected fun checkInitDb(context: Context) {
        if (this::database.isInitialized.not()) database = DyApiService.getDatabase(context)
    }

    /**
     * Skips all work and reports true when either item list already holds data. Otherwise it
     * compares the three local latest timestamps with the stored server ones and refreshes masters
     * if any local one is older, for example a local tag time of 4000 against a server tag time of
     * 5000. It then reloads the storage URL, clears both lists and lets initLatestTime run before
     * deciding whether local items are needed.
     */
    protected suspend fun loadMasters(
        context: Context,
        type: TagType,
        callback: suspend (Boolean) -> Unit
    ) {
        checkInitDb(context = context)
        withContext(Dispatchers.IO) {
            if (remoteItems.isNotEmpty() || localItems.isNotEmpty()) {
                callback.invoke(true)
                return@withContext
            }

            loading = true

            val prefs = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
            val serverUpdateTagTime = prefs.getLong("lastTagUpdate_" + type.name, 0L)
            val serverUpdateColorTime = prefs.getLong("lastColorUpdate_" + type.name, 0L)
            val serverUpdateCategoryTime = prefs.getLong("lastCategoryUpdate_" + type.name, 0L)


            var updated = false

            val localTagColorTime = database.dyColorsDao().getLatestTimeColors(tagType = type) ?: 0L
            val localTagcategoryTime = database.dyCategoriesDao().getLatestTimeCategory(tagType = type) ?: 0L
            val localTagTime = database.dyTagsDao().getLatestTimeTags(tagType = type) ?: 0L

            logMessage("${type.name} TAG=> LOCAL ${localTagTime}= ${convertMillisToISO8601(localTagTime)} , SERVER ${serverUpdateTagTime}= ${convertMillisToISO8601(serverUpdateTagTime)}  DIFF=>${serverUpdateTagTime - localTagTime}")
            logMessage("${type.name} CAT=> LOCAL ${localTagcategoryTime}= ${convertMillisToISO8601(localTagcategoryTime)} , SERVER ${serverUpdateCategoryTime}= ${convertMillisToISO8601(serverUpdateCategoryTime)} DIFF=>${serverUpdateCategoryTime - localTagcategoryTime}")
            logMessage("${type.name} COLOR=> LOCAL ${localTagColorTime}= ${convertMillisToISO8601(localTagColorTime)} , SERVER ${serverUpdateColorTime}= ${convertMillisToISO8601(serverUpdateColorTime)} DIFF=>${serverUpdateColorTime - localTagColorTime}")

            // One stale category is enough to reload all master data; a null error string from
            // loadRemoteMaster counts as success.
            if (localTagTime < serverUpdateTagTime || localTagColorTime < serverUpdateColorTime || localTagcategoryTime < serverUpdateCategoryTime) {
                val errorStr = loadRemoteMaster(context)
                updated = errorStr == null
                logMessage("Loaded Local :Success:${errorStr == null}  ${type.name} => Testing=> ${convertMillisToISO8601(serverUpdateTagTime)}  again => ${convertMillisToISO8601(parseTimeToMs(convertMillisToISO8601(serverUpdateTagTime)))}")
            }

            // The item lists are cleared only after the master refresh, so the subclass hooks
            // below rebuild them from data that is already up to date.
            baseStorageUrl = prefs.getString("storage_url_" + type.name, "") ?: ""
            remoteItems.clear()
            localItems.clear()

            val latestTime = prefs.getLong("lastUpdate_" + type.name, 0L)
            initLatestTime(context = context, prefUpdatedTime = latestTime)

            // initLatestTime runs first, and this branch depends on the canLoadMore value it
            // leaves behind.
            if (canLoadMore.not()) {
                val localData = getLocalItems(context = context)
                if (localData.isNotEmpty()) {
                    localItems.addAll(localData)
                    updated = true
                }
            }
            if (topItems.isNotEmpty()) sendToUI()

            // Even without a refresh or local items, the result is true when any server timestamp
            // is positive; all three at 0 or below give false.
            if (updated.not()) {
                updated = if (serverUpdateTagTime <= 0L && serverUpdateColorTime <= 0L && serverUpdateCategoryTime <= 0L) false else true
            }

            // For Theme, loading is cleared and the callback (always with true) is fired only from
            // inside loadPlayThemes' callback; other types report updated.
            if (type == TagType.Theme) {
                loadPlayThemes(context = context) {
                    loading = false
                    callback.invoke(true)
                }
            } else {
                loading = false
                callback.invoke(updated)
            }
        }
    }

    /**
     * Overridable hook that loadMasters calls for TagType.Theme, and its callback is the only path
     * that finishes loadMasters for that type; the base body does nothing.
     */
    open suspend fun loadPlayThemes(
        context: Context,
        callback: suspend (Boolean) -> Unit
    ) {

    }

    suspend fun loadTrending(context: Context, tagType: TagType): List<TrendingItem> =
        DyApiService.getTrending(context = context, tagType = tagType)


    /**
     * Returns at once while a load is running. Once paging has ended it only notifies observers,
     * and on the first page it re-delivers cached local items flagged true. Offline it marks page
     * 1, loads local items if none are cached and stops further paging.
     */
    override suspend fun loadItems(context: Context, callback: suspend (List<T>, Boolean) -> Unit) {
        if (loading) return

        if (canLoadMore.not()) {
            sendToUI()

            if (page == 0 && localItems.isNotEmpty()) {
                logMessage("Already loaded localItems=> retuning ")
                callback.invoke(localItems, true)
            }

            logMessage("Can not load more=> retuning ")
            return
        }

        loading = true
        logMessage("Loading new items")
        // topItemsLoaded is written on the main thread, the same thread that sendToUI uses for its
        // updates.
        withContext(Dispatchers.Main) {
            this@DyRepository.topItemsLoaded = true
        }

        if (isNetworkAvailable(context = context)) {
            logMessage("Loading network items")
            withContext(Dispatchers.IO) {
                loadRemote(context = context, callback = callback)
            }
        } else {
            // Offline, page 1 is treated as the only page, so canLoadMore is cleared right after
            // and later calls take the early branch.
            page = 1
            if (localItems.isEmpty()) {
                val localData = getLocalItems(context = context)
                if (localData.isNotEmpty()) {
                    localItems.addAll(localData)
                    callback.invoke(localData, true)
                }
            }
            canLoadMore = false
            sendToUI()
        }
    }

    /**
     * Increments page before the request, so the first call asks for page 1. After an error or an
     * empty list paging stops; otherwise the new items are appended and canLoadMore becomes page <
     * totalPages, which is true on page 2 of 3 and false on page 3 of 3.
     */
    private suspend fun loadRemote(
        context: Context,
        callback: suspend (List<T>, Boolean) -> Unit
    ) {
        page++
        loading = true
        logMessage("Loading loadRemoteItems items")
        loadRemoteItems(context, page) { list, totalPages, error ->
            if (error != null) {
                logMessage("error-> $error")
                canLoadMore = false
            }

            if (list.isEmpty()) {
                logMessage("Loaded empty remote items=> ")
                canLoadMore = false
            } else {
                remoteItems.addAll(list)
                appendItems()
                canLoadMore = page < totalPages

                logMessage("loadRemote: Loaded ${list.size} page:$page " +
                        " loaded ${remoteItems.size} of $totalPages" +
                        " ,canLoadMore=>${canLoadMore}"
                )
                // Remote pages go to the callback flagged false, while local items further down
                // are flagged true, so the caller can tell the two sources apart.
                callback.invoke(list, false)
            }

            // When paging ends, local items are loaded once and delivered even if they are empty,
            // and the observers are then notified.
            if (canLoadMore.not()) {
                loadLocalThemes(context = context)
                callback.invoke(localItems, true)
            }
            sendToUI()
        }

    }

    protected abstract suspend fun appendItems()

    /**
     * Loads local items only after remote paging has ended and only when none are cached, so
     * repeated calls do not add duplicates.
     */
    private suspend fun loadLocalThemes(context: Context) {
        if (this.canLoadMore) return
        if (localItems.isNotEmpty()) return

        getLocalItems(context = context).also {
            if (it.isNotEmpty()) localItems.addAll(it)
        }
    }

    /**
     * Always resets paging and both item lists so the next loadItems starts again at page 1;
     * clearTop also drops the observers and the top items.
     */
    override fun dispose(clearTop: Boolean) {
        page = 0
        if (clearTop) {
            observers.clear()
            topItems.clear()
            topItemsLoaded = false
        }
        localItems.clear()
        remoteItems.clear()
        this.loading = false
        this.canLoadMore = true
    }

    protected abstract suspend fun checkShouldLoadMore(list: List<T>)

    protected abstract suspend fun getTopItems(context: Context): List<T>

    protected abstract suspend fun loadRemoteItems(
        context: Context,
        page: Int,
        onDone: suspend (List<T>, Int, String?) -> Unit
    )

    protected abstract suspend fun initLatestTime(context: Context, prefUpdatedTime: Long)

    abstract suspend fun getDownloadUrl(context: Context, item: T): String

    abstract suspend fun getDownloadUrlOnly(item: T): String

    protected abstract fun updateItem(item: T)

    protected abstract suspend fun loadRemoteMaster(context: Context): String?

    protected abstract fun updateDownloaded(item: T)

    protected abstract fun onDownloaded(context: Context, item: T)

    /**
     * Clears loading before notifying, so every observer always receives isLoading = false.
     */
    private suspend fun sendToUI() {
        withContext(Dispatchers.Main) {
            loading = false
            observers.forEach {
                it.value.onUpdate(isLoading = loading)
            }
        }
    }

    /**
     * Fails at once, without starting a coroutine, when there is no network. The work then runs on
     * IO in GlobalScope, while onProgress and onDone are posted to the main thread. With
     * extractFile the download goes to a ".zip" file in the external cache named after the target
     * file.
     */
    override fun download(
        context: Context,
        item: T,
        extractFile: Boolean,
        onProgress: (Int) -> Unit,
        onDone: (Boolean, File?) -> Unit
    ) {
        if (isNetworkAvailable(context = context).not()) {
            onDone.invoke(false, null)
            return
        }

        GlobalScope.launch(Dispatchers.IO) {
            val file = getDownloadFile(context = context, item = item)
            val tempFileToSave = if (extractFile) {
                File(context.externalCacheDir, file.name + ".zip")
            } else {
                file
            }

            // A leftover file from an earlier attempt is removed so the download starts from an
            // empty file; a failed delete is ignored.
            try {
                if (tempFileToSave.exists() && tempFileToSave.isFile) {
                    tempFileToSave.delete()
                }
            } catch (e: Exception) {
            }

            DyApiService.downloadFile(
                url = getDownloadUrl(context = context, item = item),
                fileToSave = tempFileToSave,
                onProgress = { current, total ->
                    try {
                        // Converts bytes into a whole percentage, for example 512 of 2048 gives
                        // 25; any exception here reports failure through onDone.
                        val progress = ((current * 100) / total).toInt()
                        logMessage("File downloaded=> $progress %")
                        launch(Dispatchers.Main) {
                            onProgress.invoke(progress)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        logMessage("File downloading error=> ${e.message}")
                        launch(Dispatchers.Main) {
                            onDone.invoke(false, null)
                        }
                    }
                },
                onDownloaded = { success ->
                    if (success) {
                        if (extractFile) {
                            launch(Dispatchers.IO) {
                                // The archive is deleted and onDownloaded runs only when
                                // extraction succeeds. onDone reports whether it did, with no
                                // file either way.
                                val extracted = extractZipFile(
                                        zipFile = tempFileToSave,
                                        extractTo = file,
                                        extractHere = false
                                    ) != null
                                if (extracted) {
                                    try {
                                        if (tempFileToSave.exists() && tempFileToSave.isFile) {
                                            tempFileToSave.delete()
                                        }
                                    } catch (e: Exception) {
                                    }

                                    onDownloaded(context = context, item = item)
                                }
                                launch(Dispatchers.Main) {
                                    onDone.invoke(extracted, if (extractFile) null else file)
                                }
                            }
                        } else {
                            logMessage("File downloaded at ${tempFileToSave.absolutePath}")
                            launch(Dispatchers.Main) {
                                // Without extraction, onDownloaded and onDone run on the main
                                // thread and the downloaded file itself is passed back.
                                onDownloaded(context = context, item = item)
                                onDone.invoke(true, file)
                            }
                        }
                    } else launch(Dispatchers.Main) {
                        onDone.invoke(false, null)
                    }
                }
            )
        }
    }

    /**
     * Walks the entries with ZipFile, creates directories as needed and copies each file entry. It
     * returns extractTo, not the subfolder, on success, and returns null on any exception,
     * including an entry that resolveZipEntry rejects.
     */
    private fun extractZipFile(zipFile: File, extractTo: File, extractHere: Boolean = true): File? {
        try {
            val extractPath = if (extractHere) extractTo else File(extractTo, zipFile.nameWithoutExtension)

            ZipFile(zipFile).use { zip ->
                zip.entries().asSequence().forEach { entry ->
                    zip.getInputStream(entry).use { input ->
                        if (entry.isDirectory) {
                            val dirPath = resolveZipEntry(extractPath, entry.name)
                            if (!dirPath.exists()) {
                                dirPath.mkdirs()
                            }
                        } else {
                            val filePath = resolveZipEntry(extractPath, entry.name)
                            if (filePath.parentFile?.exists() != true) {
                                filePath.parentFile?.mkdirs()
                            }
                            FileOutputStream(filePath).use { output ->
                                input.copyTo(output)
                            }
                        }
                    }
                }
            }

            return extractTo
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Streams the entries with ZipInputStream instead of ZipFile and, unlike extractZipFile,
     * returns the actual extraction path; any exception gives null.
     */
    private fun extractZip(zipFile: File, extractTo: File, extractHere: Boolean = true): File? {
        try {
            val extractPath = if (extractHere) extractTo else File(extractTo, zipFile.nameWithoutExtension)

            val zipInput = ZipInputStream(FileInputStream(zipFile))

            var entry = zipInput.nextEntry
            while (entry != null) {
                val file = resolveZipEntry(extractPath, entry.name)
                file.parentFile?.mkdirs()

                if (!entry.isDirectory) {
                    val buffer = ByteArray(8096)
                    val output = FileOutputStream(file)
                    var read = zipInput.read(buffer)
                    while (read > 0) {
                        output.write(
                            buffer, 0, read
                        )
                        read = zipInput.read(buffer)
                    }
                    output.close()
                } else {
                    file.mkdirs()
                }
                zipInput.closeEntry()
                entry = zipInput.nextEntry
            }
            zipInput.close()

            return extractPath
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Resolves an entry against baseDir and rejects it unless its canonical path is baseDir itself
     * or lies inside it. With base /data/x, the entry "../y" resolves to /data/y and throws.
     * Appending the separator to the base keeps a sibling such as /data/xy from passing the prefix
     * check.
     */
    private fun resolveZipEntry(baseDir: File, entryName: String): File {
        val target = File(baseDir, entryName)
        val basePath = baseDir.canonicalPath
        val targetPath = target.canonicalPath
        if (targetPath != basePath && !targetPath.startsWith(basePath + File.separator)) {
            throw IOException("Zip entry is outside the target directory: $entryName")
        }
        return target
    }

    /**
     * Returns an empty string when offline or when the size is not positive; the positive check
     * also keeps log10 away from zero.
     */
    @SuppressLint("DefaultLocale")
    override suspend fun getDownloadSize(context: Context, item: T): String {
        if (isNetworkAvailable(context = context).not()) return ""
        val fileSize = DyApiService.findFileSize(getDownloadUrlOnly(item))
        if (fileSize <= 0L) return ""

        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // Picks the unit from the base-1024 logarithm: 1,572,864 bytes gives about 2.06, truncated
        // to 2, so the output is "1.50 MB".
        val digitGroups = (log10(fileSize.toDouble()) / log10(1024.0)).toInt()
        return String.format(
            "%.2f %s",
            fileSize.toDouble() / 1024.0.pow(digitGroups.toDouble()),
            units[digitGroups]
        )
    }

    companion object {
        const val PAGE_SIZE = 10

        const val THEME_PATH = "theme"
        const val WALLPAPER_PATH = "wallpaper"

        private const val LOG_TAG = "DyRepository"

        // Logging is a no-op.
        fun logMessage(message: String, print: Boolean = false) {
        }

        @JvmStatic
        protected fun getMissingIndex(numbers: List<Int>, min: Int = 1): List<String> {
            val missingSequences = mutableListOf<String>()
            val missingNumbers = mutableListOf<Int>()
            var previousNumber = min - 1

            for (number in numbers) {
                // A difference above 2 means at least two numbers are missing, which gives a
                // range; a difference of exactly 2 means a single missing number.
                if (number - previousNumber > 2) {
                    val start = previousNumber + 1
                    val end = number - 1
                    logMessage("{${start},${end}},")  // Range for missing numbers
                    missingNumbers.addAll((start until number).toList())
                    missingSequences.add("$start-$end")
                } else if (number - previousNumber > 1) {
                    val start = previousNumber + 1
                    logMessage("{${start}},")  // Single missing number
                    missingSequences.add("$start")
                    missingNumbers.add(start)
                }
                previousNumber = number
            }
            logMessage(missingNumbers.toString())
            return missingSequences.toList()
        }

    }
}
