/*
 * Shows dynamic themes in a sectioned grid and marks the theme currently applied as the icon pack.
 * The adapter reads the applied package once when it is built. Each bind marks the item as viewed
 * and hands the item to ThemeItemViewHolder, which sets padding, badges, the download count and
 * the click target, then picks a thumbnail load path. updateItemUUID swaps a downloaded entity
 * into the section data and refreshes its row. positionForItemInSection finds that row by counting
 * one extra row ahead of each section's items.
 */
package com.welrovan.smart.android.dytheme.adapterx

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.welrovan.smart.android.common.dip2px
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.dytheme.DyThemeDetailActivity
import com.welrovan.smart.android.dytheme.DynamicThemesActivity
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.model.DySectionItem
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.dytheme.repository.NewsViewTracker
import com.welrovan.smart.android.dytheme.utils.loadScaleCropInto
import com.welrovan.smart.android.dytheme.utils.toFormatPlus
import com.welrovan.smart.android.dytheme.utils.toThemeUrl

/**
 * Sectioned adapter listing dynamic themes with their previews.
 */
class DySectionThemesAdapter(
    val activity: Activity,
    spanCount: Int,
    onReloadTap: () -> Unit) :
    DySectionedAdapter<DyThemeEntity>(
        activity,
        spanCount,
        onReloadTap
    ) {
    /**
     * Read only at construction, so the mark does not move if another theme is applied while this
     * adapter lives. It holds the stored icon pack name only when the stored pack type is
     * "dy_theme"; otherwise it is null.
     */
    private var applied = loadAppliedTheme()

    override val itemLayoutId: Int
        get() = R.layout.adapter_item_dytheme

    override fun onCreateItem(itemView: View): ItemViewHolder<DyThemeEntity> {
        return ThemeItemViewHolder(itemView)
    }

    /**
     * Declared after applied, so it is created after the applied theme has been read.
     */
    val viewTracker: NewsViewTracker = NewsViewTracker(activity, TagType.Theme)
    override fun onBindItem(holder: ItemViewHolder<DyThemeEntity>,
                            item: DyThemeEntity,
                            isLeft: Boolean,
                            isRight: Boolean) {
        if (holder is ThemeItemViewHolder) {
            // Runs on every bind, including rebinds while scrolling, so the same id can be
            // reported many times.
            viewTracker.markViewed(item.id.toString())
            holder.onBind(item, applied, isLeft, isRight)
        }
    }

    /**
     * The loop does not stop at the first match, so every item in any section whose uuid matches
     * is replaced. Sizes are read before the loops, which is fine because a replacement keeps the
     * list length. Any exception is printed and swallowed, so replacements made before the failure
     * stay in place.
     */
    override fun updateItemUUID(uuid: String, downloaded: DyThemeEntity) {
        try {
            val count = sections.size
            for (i in 0 until count) {
                val section = sections[i]
                val sectionCount = section.items.size
                for (j in 0 until sectionCount) {
                    if (section.items[j].uuid == uuid) {
                        // The section is rebuilt through copy with a new mutable copy of its items
                        // rather than edited in place.
                        val items = sections[i].items.toMutableList()
                        items[j] = downloaded
                        sections[i] = section.copy(items = items)
                        notifyItemChanged(positionForItemInSection(i, j))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each earlier section adds its item count plus one row, and the final +1 skips this section's
     * own extra row. Example: with sections of 3 and 2 items, item 1 of section 1 gives (3 + 1) +
     * 1 + 1 = 6. The rows are then 0 extra, 1–3 items, 4 extra, 5–6 items.
     */
    private fun positionForItemInSection(sectionIndex: Int, itemIndex: Int): Int {
        var position = 0
        for (i in 0 until sectionIndex) {
            position += sections[i].items.size + 1
        }
        return position + itemIndex + 1
    }

    /**
     * Get current applied/selected dynamic theme.
     */
    private fun loadAppliedTheme(): String? {
        return if (DyLocalPrefRepository.getIconPackType(activity.applicationContext) == "dy_theme")
            DyLocalPrefRepository.getIconPack(activity.applicationContext) else null
    }

    companion object {
        /**
         * Nested in the companion object, so it holds no reference to the adapter and gets the
         * applied name through onBind.
         */
        class ThemeItemViewHolder(itemView: View) :
            ItemViewHolder<DyThemeEntity>(itemView) {
            private val tvDownloads: TextView = itemView.findViewById(R.id.theme_downloads)
            private val imImage: ImageView = itemView.findViewById(R.id.im_theme_thumb)
            private val imApplied: View = itemView.findViewById(R.id.im_theme_dl)
            private val imState: ImageView = itemView.findViewById(R.id.im_state)
            private val tvName: TextView = itemView.findViewById(R.id.tv_theme_name)
            private val imPro: ImageView = itemView.findViewById(R.id.im_theme_pro)
            /**
             * The 4dp value in pixels serves as inner padding and as the corner radius; the outer
             * grid edges get three times that.
             */
            private val initPadding = dip2px(itemView.context, 4f)
            private val padding = initPadding * 3
            private val options = RequestOptions().transform(
                CenterCrop(), RoundedCorners(initPadding)
            )

            fun onBind(model: DyThemeEntity, applied: String?,
                       isLeft: Boolean,
                       isRight: Boolean, downloads: Boolean = false) {

                // A cell in the leftmost or rightmost column gets 12dp on its outer side. A cell
                // that is both left and right gets 12dp on each side.
                itemView.setPadding(
                    if (isLeft) padding else initPadding,
                    initPadding,
                    if (isRight) padding else initPadding,
                    initPadding
                )
                tvName.text = model.name
                // When an item is both downloaded and PlayStore, downloaded wins and the done icon
                // shows. Other items hide the icon and take no space.
                imState.visibility = if (model.isDownloaded || model.themeType == ThemeType.PlayStore) {
                    imState.setImageResource(if (model.isDownloaded) R.drawable.done else
                        R.drawable.ic_theme_google_play)
                    View.VISIBLE
                } else View.GONE
                // The animated pro badge appears only when the holder's context is a
                // DynamicThemesActivity. Otherwise the image is cleared so a recycled row keeps no
                // old GIF, and it stays INVISIBLE so it still takes space.
                imPro.visibility = if (model.isPro == 1 && itemView.context is DynamicThemesActivity) {
                    Glide.with(imPro).asGif().load(R.drawable.ic_pro_anim).into(imPro)
                    View.VISIBLE
                } else {
                    imPro.setImageResource(0)
                    View.INVISIBLE
                }
                tvDownloads.text = toFormatPlus(model.downloads)
                imApplied.visibility = if (applied == model.packageName) View.VISIBLE else View.INVISIBLE
                itemView.setOnClickListener {
                    // Assumes the item view was inflated with an Activity context, or the cast
                    // throws.
                    DyThemeDetailActivity.start(itemView.context as Activity, model)
                }
                // No thumbnail means a placeholder matching the dark or light theme; the row's
                // earlier request is cleared, so returning here leaves none for this row.
                if (model.thumb.isEmpty()) {
                    Glide.with(itemView.context.applicationContext).clear(imImage)
                    imImage.setImageResource(
                        if (ThemeUtils.isDark)
                            R.drawable.placeholder_dark
                        else
                            R.drawable.placeholder_light)
                    return
                }
                // Items with id 0 load thumb as given, as a bitmap; every other id goes through
                // toThemeUrl.
                if (model.id == 0) {
                    Glide.with(itemView.context.applicationContext)
                        .asBitmap()
                        .load(model.thumb)
                        .thumbnail(
                            Glide.with(itemView.context)
                                .asBitmap()
                                .load(model.thumb)
                                .sizeMultiplier(0.4f)
                        )
                        .apply(options)
                        .loadScaleCropInto(imImage)
                } else {
                    // onBindItem never passes downloads, so it stays false there; this path runs
                    // only when a caller passes true.
                    if (downloads) {
                        // The stored preview cover is looked up off the main thread. Glide is then
                        // called back on the main thread only if the activity is not finishing or
                        // destroyed, because Glide refuses to start requests for a destroyed
                        // activity.
                        AppExecutors.executeOnIoThread {
                            val file = DyLocalPrefRepository
                                .getThemePreviewDlCover(itemView.context.applicationContext, model.packageName)
                            AppExecutors.executeOnMainThread {
                                val activity = itemView.context as Activity
                                if (!activity.isFinishing && !activity.isDestroyed)
                                    Glide.with(activity)
                                        .load(file ?: toThemeUrl(model.thumb))
                                        .thumbnail(
                                            Glide.with(activity)
                                                .asDrawable()
                                                .load(file ?: toThemeUrl(model.thumb))
                                                .sizeMultiplier(0.4f)
                                        )
                                        .apply(options)
                                        .loadScaleCropInto(imImage)
                            }
                        }
                    } else {
                        // The full image is loaded through the application context, and a 40%-size
                        // thumbnail request from the item context shows first.
                        Glide.with(itemView.context.applicationContext)
                            .load(toThemeUrl(model.thumb))
                            .thumbnail(
                                Glide.with(itemView.context)
                                    .asDrawable()
                                    .load(toThemeUrl(model.thumb))
                                    .sizeMultiplier(0.4f)
                            )
                            .apply(options)
                            .loadScaleCropInto(imImage)
                    }
                }
            }
        }
    }
}
