package com.welrovan.smart.android.dytheme

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.welrovan.smart.android.LauncherApplication
import com.welrovan.smart.android.diy.themepack.CustomIconUtils
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.repository.DyThemesRepository
import com.welrovan.smart.android.dytheme.utils.toFormatPlus
import com.welrovan.smart.android.dytheme.utils.toThemeUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A theme of the store: its preview, download size, download and apply, like and report. A Play
 * Store theme opens its store page instead. A pro theme stays locked until a rewarded video in the
 * store unlocks it (with ads off there is nothing to unlock).
 */
open class DyThemeDetailActivity : Activity() {

    protected lateinit var entity: DyThemeEntity
    private val repository = DyThemesRepository()
    protected val scope = MainScope()
    private var downloading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dy_theme_detail)
        entity = Gson().fromJson(intent.getStringExtra(EXTRA_THEME), DyThemeEntity::class.java)
        entity.downloaded = DyLocalPrefRepository.isDownloadedTheme(this, entity.packageName)
        entity.liked = DyLocalPrefRepository.isLiked(this, TagType.Theme, entity.id)
        setViews()
    }

    protected open fun setViews() {
        findViewById<TextView>(R.id.dy_name).text = entity.name
        findViewById<TextView>(R.id.dy_author).text = entity.author
        findViewById<TextView>(R.id.dy_downloads).text = toFormatPlus(entity.downloads)
        Glide.with(this).load(toThemeUrl(entity.promo.ifEmpty { entity.thumb })).placeholder(R.drawable.placeholder_light)
            .fitCenter().into(findViewById<ImageView>(R.id.dy_preview))
        findViewById<TextView>(R.id.dy_action).setOnClickListener { onAction() }
        findViewById<TextView>(R.id.dy_like).setOnClickListener { like() }
        findViewById<TextView>(R.id.dy_report).setOnClickListener { report() }
        if (entity.themeType == ThemeType.Dynamic) scope.launch {
            findViewById<TextView>(R.id.dy_size).text = withContext(Dispatchers.IO) { repository.getDownloadSize(applicationContext, entity) }
        }
        updateViews()
    }

    private val locked get() = entity.isPro == 1 && LauncherApplication.LAUNCHER_SHOW_ADS() && !DyLocalPrefRepository.isUnlocked(this, entity.id)

    private val applied get() = DyLocalPrefRepository.getIconPack(this) == entity.packageName

    private fun updateViews() {
        findViewById<TextView>(R.id.dy_action).apply {
            setText(when {
                entity.themeType == ThemeType.PlayStore -> R.string.dy_get
                locked -> R.string.dy_locked
                downloading -> R.string.dy_downloading
                !entity.isDownloaded -> R.string.dy_download
                applied -> R.string.dy_applied
                else -> R.string.dy_apply
            })
            isEnabled = !locked && !downloading
        }
        findViewById<TextView>(R.id.dy_like).setText(if (entity.liked) R.string.dy_liked else R.string.dy_like)
    }

    private fun onAction() {
        when {
            entity.themeType == ThemeType.PlayStore ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + entity.packageName)))
            locked || downloading -> return
            !entity.isDownloaded -> {
                downloading = true
                updateViews()
                repository.download(applicationContext, entity, true, {}) { success, _ ->
                    downloading = false
                    entity.downloaded = DyLocalPrefRepository.isDownloadedTheme(this, entity.packageName)
                    if (!success || !entity.downloaded) Toast.makeText(this, R.string.dy_failed, Toast.LENGTH_SHORT).show()
                    updateViews()
                }
            }
            else -> CustomIconUtils.applyIconPack(this, entity.packageName, entity.name) { updateViews() }
        }
    }

    private fun like() {
        if (entity.liked) return
        scope.launch {
            if (withContext(Dispatchers.IO) { DyApiService.likeTheme(applicationContext, entity.id, {}) } != null) {
                DyLocalPrefRepository.setLiked(applicationContext, TagType.Theme, entity.id)
                entity.liked = true
                updateViews()
            }
        }
    }

    private fun report() {
        val reasons = resources.getStringArray(R.array.dy_report_reasons)
        AlertDialog.Builder(this).setTitle(R.string.dy_report).setItems(reasons) { _, which ->
            scope.launch {
                val error = withContext(Dispatchers.IO) { DyApiService.reportContent(applicationContext, entity.id, TagType.Theme, reasons[which], "") }
                Toast.makeText(this@DyThemeDetailActivity, if (error == null) R.string.dy_reported else R.string.dy_failed, Toast.LENGTH_SHORT).show()
            }
        }.show()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_THEME = "theme"

        /** From the store a locked pro theme asks for its video first. */
        fun start(activity: Activity, model: DyThemeEntity) {
            if (activity is DynamicThemesActivity) activity.openTheme(model) else open(activity, model)
        }

        /** The app declares the subclass with its banner. */
        fun open(activity: Activity, model: DyThemeEntity) {
            activity.startActivity(Intent().setClassName(activity, "com.welrovan.smart.android.settings.ui.ThemeDetailActivity")
                .putExtra(EXTRA_THEME, Gson().toJson(model)))
        }
    }
}
