package com.welrovan.smart.android.dytheme.utils

import android.content.Context
import android.content.pm.PackageManager
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.ThemesRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Play Store themes of the sources as the launcher promotes them: the left page's strip, the
 * store's recommendation and the installed theme apps the welcome wizard offers.
 */
object ProUtils {

    fun interface OnThemesLoaded {
        fun onLoaded(themes: MutableList<DyThemeEntity>)
    }

    fun interface OnThemeLoaded {
        fun onLoaded(theme: DyThemeEntity)
    }

    /**
     * Set by the first playThemes call; until then getPackages gives an empty list and getTime
     * gives -1.
     */
    private var appContext: Context? = null

    /** The Play Store themes after a sync of the sources, each marked installed or not. */
    private suspend fun playThemes(context: Context): List<DyThemeEntity> {
        appContext = context.applicationContext
        val db = DyThemesDatabase.getDatabase(context)
        // The listener's results are ignored; the themes returned are what the database holds
        // after the call.
        ThemesRepository.loadThemes(context, db, object : ThemesRepository.IThemeSyncListener {
            override suspend fun onAdded(themes: List<DyThemeEntity>?) {}
            override suspend fun onError(message: String) {}
            override suspend fun onSuccess() {}
        })
        // A theme counts as installed when the package manager has a first install time for it.
        return db.dyThemesDao().getAllPlayThemes().onEach { it.isInstalled = getTime(it.packageName) >= 0 }
    }

    /** The themes with a promo picture that are not installed yet; delivered on the main thread. */
    fun getPromoThemes(context: Context, callback: OnThemesLoaded) {
        // Runs in GlobalScope, so it is not cancelled with the caller, and the callback runs even
        // after the caller's screen is gone.
        GlobalScope.launch(Dispatchers.IO) {
            val themes = playThemes(context).filter { it.promo.isNotEmpty() && !it.isInstalled }.toMutableList()
            withContext(Dispatchers.Main) { callback.onLoaded(themes) }
        }
    }

    /** The first theme neither installed nor offered before; no call when there is none. */
    fun getRecommendTheme(context: Context, offered: List<String>, callback: OnThemeLoaded) {
        GlobalScope.launch(Dispatchers.IO) {
            // offered is matched against package names.
            val theme = playThemes(context).firstOrNull { !it.isInstalled && it.packageName !in offered }
                ?: return@launch
            withContext(Dispatchers.Main) { callback.onLoaded(theme) }
        }
    }

    /** The packages of the Play Store themes that are installed. */
    fun getPackages(): List<String> {
        // Without a context stored by playThemes there is nothing to query.
        val context = appContext ?: return emptyList()
        return DyThemesDatabase.getDatabase(context).dyThemesDao().getAllPlayThemes()
            .map { it.packageName }.filter { getTime(it) >= 0 }
    }

    /** When the package was installed; -1 when it is not. */
    fun getTime(packageName: String): Long = try {
        // A null appContext also gives -1, so before the first load every package reads as not
        // installed.
        appContext?.packageManager?.getPackageInfo(packageName, 0)?.firstInstallTime ?: -1L
    } catch (e: PackageManager.NameNotFoundException) {
        -1L
    }

    /** The installed theme app of the package as a theme, or null when it is not installed. */
    fun getExternalCMMTheme(context: Context, packageName: String, installTime: Long): DyThemeEntity? {
        // A negative installTime, as getTime gives for a missing package, skips the database.
        if (installTime < 0) return null
        return DyThemesDatabase.getDatabase(context).dyThemesDao().getAllPlayThemes()
            .firstOrNull { it.packageName == packageName }?.also { it.isInstalled = true }
    }
}
