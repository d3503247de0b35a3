/*
 * Shows wallpaper entities in a sectioned grid and marks the one currently set as the system
 * wallpaper. The adapter caches the system wallpaper id in wallId and passes it to each holder on
 * bind, so updateWallId has to refresh it after the wallpaper changes. updateItemUUID swaps in a
 * downloaded entity and redraws only that row, using the flat position that
 * positionForItemInSection computes. WallpaperItemViewHolder sets the edge padding, the counters,
 * the applied and downloaded markers, a click that opens the detail screen, and a Glide thumbnail
 * load.
 */
package com.welrovan.smart.android.dytheme.adapterx

import android.app.Activity
import android.app.WallpaperManager
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.welrovan.smart.android.common.dip2px
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.dytheme.DyWallpaperDetailActivity
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.repository.NewsViewTracker
import com.welrovan.smart.android.dytheme.utils.ApplyWallpaper
import com.welrovan.smart.android.dytheme.utils.loadScaleCropInto
import com.welrovan.smart.android.dytheme.utils.toFormatPlus
import com.welrovan.smart.android.dytheme.utils.toWallpaperUrl

import java.io.File

class DySectionWallpapersAdapter(
    val activity: Activity,
    spanCount: Int, onReloadTap: () -> Unit) :
    DySectionedAdapter<DyWallpaperEntity>(activity, spanCount, onReloadTap) {

    /**
     * Records each bound item by its id, so a row is marked again whenever it is rebound,
     * including after a full refresh.
     */
    val viewTracker = NewsViewTracker(activity, TagType.Wallpaper)

    /**
     * getWallpaperId only exists from API N, so older devices keep 0.
     */
    private var wallId =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            WallpaperManager.getInstance(
                activity.applicationContext
            ).getWallpaperId(
                WallpaperManager.FLAG_SYSTEM
            )
        } else {
            0
        }


    /**
     * Rebinds every row only when the id has actually changed, so each holder can recompute
     * whether its wallpaper is the applied one. Below API N this does nothing.
     */
    fun updateWallId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val id = WallpaperManager.getInstance(activity.applicationContext).getWallpaperId(
                WallpaperManager.FLAG_SYSTEM
            )
            if (wallId != id) {
                wallId = id
                notifyDataSetChanged()
            }
        }
    }


    /**
     * Assumes each section contributes exactly one header row followed by its items. For example,
     * with sections of 3 and 5 items, item 2 of section 1 is at (3 + 1) + 1 + 2 = 7.
     */
    private fun positionForItemInSection(sectionIndex: Int, itemIndex: Int): Int {
        var position = 0
        (0 until sectionIndex)
            .forEach { position += sections[it].items.size + 1 } // sections at that point + 1 for header
        position += 1 + itemIndex// 1 for the current section header
        return position
    }

    /**
     * Every entity with a matching uuid is replaced, duplicates included, because the scan
     * continues after a hit. Each replacement copies the section's current list, so a second match
     * in the same section keeps the first one. Replacing an element is not a structural change, so
     * the outer iteration can continue. Any exception is printed and swallowed, which leaves the
     * list partly updated.
     */
    override fun updateItemUUID(uuid: String, downloaded: DyWallpaperEntity) {
        try {
            sections.forEachIndexed { sectionIndex, item ->
                item.items.forEachIndexed { itemIndex, wallpaperEntity ->
                    if (wallpaperEntity.uuid == uuid) {
                        val list = sections[sectionIndex].items.toMutableList()
                        list[itemIndex] = downloaded
                        sections[sectionIndex] = item.copy(items = list)
                        notifyItemChanged(positionForItemInSection(sectionIndex, itemIndex))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun onCreateItem(view: View): ItemViewHolder<DyWallpaperEntity> {
        return WallpaperItemViewHolder(view)
    }

    /**
     * This layout supplies the view ids that the holder looks up.
     */
    override val itemLayoutId: Int get() {
        return R.layout.adapter_item_dywallpaper

    }

    override fun onBindItem(
        holder: ItemViewHolder<DyWallpaperEntity>,
        item: DyWallpaperEntity,
        isLeft: Boolean,
        isRight: Boolean
    ) {
        // Other holder types are left unbound here.
        if (holder is WallpaperItemViewHolder) {
            viewTracker.markViewed(item.id.toString())
            holder.onBind(item, wallId, isLeft, isRight)
        }
    }

    companion object {
        class WallpaperItemViewHolder(itemView: View) :
            ItemViewHolder<DyWallpaperEntity>(itemView) {

            private val tvDownloads = itemView.findViewById<TextView>(R.id.theme_downloads)
            private val tvLikes = itemView.findViewById<TextView>(R.id.theme_likes)
            private val tvViews = itemView.findViewById<TextView>(R.id.theme_views)
            private val imImage = itemView.findViewById<ImageView>(R.id.im_theme_thumb)
            private val imApplied = itemView.findViewById<View>(R.id.im_theme_dl)
            private val tvName = itemView.findViewById<TextView>(R.id.tv_theme_name)
            /**
             * Item padding is 4dp, outer edges get 12dp and the corner radius is 8dp.
             */
            private val initPadding = dip2px(itemView.context, 4f)
            private val padding = initPadding * 3

            private val options = RequestOptions().transform(
                CenterCrop(),
                RoundedCorners(initPadding * 2)
            )

            /**
             * With isLeft true and isRight false, the padding is 12dp left, 4dp right and 4dp top
             * and bottom, so only the grid's outer columns get the wider gutter.
             */
            fun onBind(model: DyWallpaperEntity, wallId: Int, isLeft: Boolean, isRight: Boolean, downloads: Boolean = false) {
                val leftP = if (isLeft) padding else initPadding
                val rightP = if (isRight) padding else initPadding
                itemView.setPadding(leftP, initPadding, rightP, initPadding)
                // The check against the current wallpaper runs only for downloaded entities.
                // Anything not downloaded is never shown as applied.
                val applied =
                    if (model.isDownloaded) ApplyWallpaper.isCurrentWallpaper(
                        itemView.context,
                        model.uuid,
                        wallId
                    )
                    else false
                imApplied.visibility = if (applied) View.VISIBLE else View.INVISIBLE
                tvName.text = model.name
                // Setting 0 clears the end drawable, which matters when a recycled row previously
                // showed a downloaded item.
                tvName.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0,
                    if (model.isDownloaded) R.drawable.done else 0, 0
                )
                tvDownloads.text = model.downloads.toFormatPlus()
                tvLikes.text = model.likes.toFormatPlus()
                tvViews.text = model.views.toFormatPlus()

                // Assumes the row's context is an Activity. The second argument passed is always
                // an empty string.
                itemView.setOnClickListener {
                    DyWallpaperDetailActivity.start(
                        it.context as Activity,
                        model.uuid,
                        ""
                    )
                }
                // The local file lookup runs on the IO thread. The Glide load runs back on the
                // main thread, preferring the file and falling back to the remote thumbnail URL
                // when there is none.
                if (downloads) {
                    AppExecutors.executeOnIoThread {
                        val wallpaperFile: File? = DyLocalPrefRepository.getDownloadedWallpaperFileIO(
                            itemView.context,model.uuid)
                        AppExecutors.executeOnMainThread {
                            val activity = itemView.context as Activity?
                            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                                Glide.with(activity)
                                    .load(wallpaperFile ?: model.thumb.toWallpaperUrl())
                                    .thumbnail(
                                        Glide.with(activity)
                                            .asDrawable()
                                            .load(wallpaperFile ?: model.thumb.toWallpaperUrl())
                                            .sizeMultiplier(0.4f)
                                    )
                                    .apply(options)
                                    .loadScaleCropInto(imImage)
                            }
                        }
                    }
                } else {
                    // The 0.4-size thumbnail request shows a smaller image first, while the full
                    // thumbnail is still loading.
                    Glide.with(itemView.context.applicationContext)
                        .load(model.thumb.toWallpaperUrl())
                        .thumbnail(
                            Glide.with(itemView.context)
                                .asDrawable()
                                .load(model.thumb.toWallpaperUrl())
                                .sizeMultiplier(0.4f)
                        )
                        .apply(options)
                        .loadScaleCropInto(imImage)
                }
            }
        }
    }
}
