/*
 * Drives a scrolling news feed: a flat list of AdapterItem entries (trends header, news, tbl
 * entries, an optional native ad and loading or empty markers) is turned into view types, holders
 * and bound rows. Content enters through submitList, which rebuilds the whole list, interleaves
 * tbl entries among news, places the ad and diffs against the previous list. empty() and the
 * ad-load callback both resubmit the news and tbl items already shown, so they rely on items
 * holding the last submission. update() refreshes the header and requests a new ad, while onHide
 * and onDestroy free the held ad. Position 1, the first row after the header, gets its own
 * layouts.
 */
package com.welrovan.smart.android.news.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.nativead.NativeAdView
import com.welrovan.smart.android.news.FullNewsActivity
import com.welrovan.smart.android.news.LanguagesLayout
import com.welrovan.smart.android.news.R
import com.welrovan.smart.android.news.TrendingLayout
import com.welrovan.smart.android.news.model.AdapterItem
import com.welrovan.smart.android.news.model.News
import com.welrovan.smart.android.news.tbl.model.NewsTbl
import com.welrovan.smart.android.news.utils.NativeAdUtils

/**
 * The callbacks go outward: onViewTbl receives a tbl entry when it is bound while unmarked,
 * onFilterTap is handed to the first news row's language panel, and onReport is invoked from a
 * news row's popup menu; loadCMMFeed only changes the view type of a tbl entry at position 1.
 */
class RVNewsAdapter(
    private val activity: Activity,
    private val adUnitId: String,
    private var loadCMMFeed: Boolean,
    private val onViewTbl: (NewsTbl) -> Unit,
    private val onFilterTap: (String) -> Unit,
    private val onReport: (News) -> Unit
) : RecyclerView.Adapter<RVNewsAdapter.Companion.VH>() {

    private val layoutInflater = activity.layoutInflater
    /**
     * Always replaced as a whole in submitList and never changed in place, so DiffUtil can compare
     * the old list with the new one.
     */
    private var items = listOf<AdapterItem>()
    /**
     * Starts true, so update and getVisibleBetween do nothing until a submitList call passes
     * loading = false.
     */
    private var loading = true
    /**
     * Set only by empty(); submitList adds an EmptyItem only when both lists are empty, loading is
     * false and this is true.
     */
    private var isError = false
    /**
     * Held across submissions and reinserted at index 2 by every submitList until it is replaced
     * or destroyed.
     */
    private var adItem: AdapterItem.AdItem? = null
    private var adBinded = false
    private var time = 0L

    init {
        // Header then LoadingItem, so the loading marker sits at position 1 and is shown as the
        // centered spinner before any content arrives.
        items = listOf(AdapterItem.HeaderItem, AdapterItem.LoadingItem)
    }

    /**
     * Does not notify; the new value is only seen by later getItemViewType calls.
     */
    fun setLoadCMM(cmm: Boolean) {
        this.loadCMMFeed = cmm
    }

    /**
     * Resubmits whatever news and tbl rows are present with loading off; when both are empty the
     * result is header plus EmptyItem, and a held ad would then go at index 2, after the empty
     * row.
     */
    fun empty() {
        loading = false
        isError = true

        val news = items.filterIsInstance<AdapterItem.NewsItem>()
            .map { it.news }

        val tbls = items.filterIsInstance<AdapterItem.TblItem>()
            .map { it.data }

        submitList(news, tbls, loading)
    }

    /**
     * Each view type from getItemViewType maps to one holder and layout; an unknown type gets a
     * bare View that onBindViewHolder never binds.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return when (viewType) {
            TYPE_TRENDS -> TrendsVH(TrendingLayout(activity),activity)
            TYPE_CENTER_LOADING -> VH(layoutInflater.inflate(R.layout.holder_content_loading, parent, false))
            TYPE_EMPTY -> VH(layoutInflater.inflate(R.layout.holder_content_empty, parent, false))
            TYPE_LOAD_MORE -> VH(layoutInflater.inflate(R.layout.holder_content_loading_more, parent, false))
            TYPE_NEWS -> NewsVH(layoutInflater.inflate(R.layout.holder_content_news_ct, parent, false))
            TYPE_NEWS_TOP -> NewsVHFirst(layoutInflater.inflate(R.layout.holder_content_news_first_ct, parent, false), onFilterTap)
            TYPE_NEWS_TBL -> NewsTblVH(layoutInflater.inflate(R.layout.holder_content_news_tb, parent, false))
            TYPE_NEWS_TBL_FIRST -> NewsTblVHFirst(layoutInflater.inflate(R.layout.holder_content_news_first_tb, parent, false))
            TYPE_NATIVE_AD -> NativeAdHolder(layoutInflater.inflate(R.layout.layout_native_admob_feed, parent, false),activity)
            else -> VH(View(activity))
        }
    }

    companion object {
        const val TYPE_TRENDS = 0
        const val TYPE_CENTER_LOADING = 1
        const val TYPE_EMPTY = 2
        const val TYPE_LOAD_MORE = 3
        const val TYPE_NEWS = 4
        const val TYPE_NEWS_TOP = 5
        const val TYPE_NEWS_TBL = 6
        const val TYPE_NEWS_TBL_FIRST = 7
        const val TYPE_NATIVE_AD = 8

        open class VH(view: View) : RecyclerView.ViewHolder(view)

        class NativeAdHolder(view: View, val activity: Activity) : VH(view)

        @SuppressLint("ClickableViewAccessibility")
        class TrendsVH(private val view: TrendingLayout, ac: Activity) : VH(view) {

            init {
                view.create(ac,true)
                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }

            fun onBind() {
                view.update(true)
            }

        }

        open class NewsVH(view: View) : VH(view) {
            private val imageViewNews = itemView.findViewById<ImageView>(R.id.imageViewNews)
            private val textViewTitle = itemView.findViewById<TextView>(R.id.textViewTitle)
            private val textViewPublishedAt = itemView.findViewById<TextView>(R.id.textViewPublishedAt)
            private val textViewSource = itemView.findViewById<TextView>(R.id.textViewSource)
            private val imageViewSource = itemView.findViewById<ImageView>(R.id.imageViewSource)
            val imageViewMore = itemView.findViewById<ImageView>(R.id.newsMore)

            init {
                // The tint on the more button is applied only on API 21 and below.
                if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    imageViewMore.setColorFilter(Color.parseColor("#434343"), PorterDuff.Mode.SRC_ATOP)
                }
            }

            open fun onBind(newsItem: News) {
                textViewTitle.text = newsItem.heading
                textViewPublishedAt.text = "● ${newsItem.newsTime}"
                textViewSource.text = "${newsItem.sourceName} | ${newsItem.categoryName}"

                Glide
                    .with(itemView.context)
                    .load(newsItem.logoUrl)
                    .into(imageViewSource)

                Glide
                    .with(itemView.context)
                    .load(newsItem.imageUrl)
                    .placeholder(R.drawable.news_placeholder)
                    .into(imageViewNews)
            }
        }

        /**
         * The language panel reports on create whether it starts open, and the filter icon mirrors
         * that state: close icon while open, language icon while closed; each tap toggles the
         * panel and swaps the icon to match.
         */
        class NewsVHFirst(view: View, onFilterTap: (String) -> Unit) : NewsVH(view) {
            private val ibFilter: ImageButton = itemView.findViewById<ImageButton>(R.id.ib_filter)
            private val languagesPanel: LanguagesLayout = itemView.findViewById<LanguagesLayout>(R.id.flow_languages)

            init {
                val showing = languagesPanel.create(onFilterTap)
                ibFilter.setColorFilter(Color.parseColor("#434343"), PorterDuff.Mode.SRC_ATOP)
                ibFilter.setImageResource(if (showing) R.drawable.ic_close_34 else R.drawable.ic_language)
                ibFilter.setOnClickListener {
                    ibFilter.setImageResource(if (languagesPanel.toggle()) R.drawable.ic_close_34 else R.drawable.ic_language)
                }
            }

            override fun onBind(newsItem: News) {
                super.onBind(newsItem)
                // Each bind returns the language panel to its reset state, so a recycled header
                // row does not keep an earlier toggle.
                languagesPanel.reset()
            }
        }

        open class NewsTblVH(view: View) : VH(view) {
            private val imageViewNews = itemView.findViewById<ImageView>(R.id.imageViewNews)
            private val textViewTitle = itemView.findViewById<TextView>(R.id.textViewTitle)
            private val textViewPublishedAt = itemView.findViewById<TextView>(R.id.textViewPublishedAt)
            private val textViewSource = itemView.findViewById<TextView>(R.id.textViewSource)
            private val imageViewSource = itemView.findViewById<ImageView>(R.id.imageViewSource)
            val imageViewMore = itemView.findViewById<ImageView>(R.id.newsMore)
            /**
             * Looked up as nullable so a layout without this view still binds; sponsored uses
             * INVISIBLE to keep its space.
             */
            private val tvSponsored = itemView.findViewById<TextView?>(R.id.tv_sponsored)

            init {
                // In tbl rows the more button is turned into a share button, and the source logo
                // is hidden.
                imageViewMore.setImageResource(R.drawable.dy_menu_share)
                imageViewMore.setColorFilter(Color.parseColor("#434343"), PorterDuff.Mode.SRC_ATOP)
                imageViewSource.visibility = View.GONE
            }

            open fun onBind(newsItem: NewsTbl) {
                textViewTitle.text = newsItem.data.name
                tvSponsored?.visibility = if (newsItem.isSponsored) View.VISIBLE else View.INVISIBLE
                textViewPublishedAt.text = "● ${newsItem.newsTime}"
                textViewSource.text = "${newsItem.data.branding}"

                // Only the first thumbnail is used; with none, the image view is collapsed instead
                // of keeping a stale image from a recycled row.
                val thumbnail = newsItem.data.thumbnail.firstOrNull()

                if (thumbnail != null) {
                    Glide
                        .with(itemView.context)
                        .load(thumbnail.url)
                        .into(imageViewNews)
                    imageViewNews.visibility = View.VISIBLE
                } else {
                    imageViewNews.visibility = View.GONE
                }
            }
        }

        /**
         * Binds exactly like NewsTblVH; it exists so position 1 can use its own layout.
         */
        class NewsTblVHFirst(view: View) : NewsTblVH(view)
    }

    override fun getItemViewType(position: Int): Int {
        // Guard for an empty list; the init block and submitList both always include the header,
        // so items is normally non-empty.
        if (items.isEmpty()) return TYPE_CENTER_LOADING

        val item = items[position]
        return when (item) {
            is AdapterItem.HeaderItem -> TYPE_TRENDS
            is AdapterItem.NewsItem -> if (position == 1) TYPE_NEWS_TOP else TYPE_NEWS
            is AdapterItem.TblItem -> {
                // Position 1 is the first row after the header; a tbl entry there gets the
                // first-row layout only when loadCMMFeed is false.
                if (!loadCMMFeed && position == 1) TYPE_NEWS_TBL_FIRST else TYPE_NEWS_TBL
            }

            is AdapterItem.LoadingItem -> {
                // A LoadingItem at position 1 means nothing else is listed yet, so it is the
                // centered spinner; further down it is the load-more footer.
                if (position == 1) TYPE_CENTER_LOADING else TYPE_LOAD_MORE
            }

            is AdapterItem.EmptyItem -> TYPE_EMPTY
            is AdapterItem.AdItem -> TYPE_NATIVE_AD
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]

        // Each branch needs both the item and the holder to match; any other pairing leaves the
        // row unbound.
        if (item is AdapterItem.HeaderItem && holder is TrendsVH) {
            holder.onBind()
        } else if (item is AdapterItem.NewsItem && holder is NewsVH) {
            holder.onBind(item.news)

            // Listeners are set on every bind, replacing those of the item the recycled holder
            // showed before.
            holder.itemView.findViewById<View>(R.id.itemRoot).setOnClickListener {
                FullNewsActivity.openLink(activity, item.news.title, item.news.url)
            }

            holder.imageViewMore.setOnClickListener {
                showMenuPopup(it, item.news)
            }

        } else if (item is AdapterItem.AdItem && holder is NativeAdHolder) {
            if (item.ad != null) {
                val view = holder.itemView

                // The ad is bound only when the inflated root is a NativeAdView; otherwise the row
                // stays empty.
                if (view is NativeAdView) {
                    adBinded = true
                    NativeAdUtils.bindAdMobView(activity, view, item.ad)
                }
            }
        } else if (item is AdapterItem.TblItem && holder is NewsTblVH) {
            holder.onBind(item.data)

            // Reported on every bind of this entry until its marked flag becomes true.
            if (!item.data.marked)
                onViewTbl(item.data)

            holder.itemView.findViewById<View>(R.id.itemRoot).setOnClickListener {
                FullNewsActivity.openLink(activity, item.data.data.name, item.data.data.url)
            }

            holder.imageViewMore.setOnClickListener {
                FullNewsActivity.shareNews(activity, item.data.data.name, item.data.data.url)
            }
        }
    }

    fun showMenuPopup(view: View?, news: News) {
        val menu = PopupMenu(activity, view)
        menu.menuInflater.inflate(R.menu.menu_options, menu.menu)

        try {
            // Before API 29 there is no public setForceShowIcon, so the mPopup field is read by
            // reflection and its method invoked; any failure is printed and the menu still shows,
            // only without icons.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Older platforms have no public API to show icons in a popup menu
                for (field in menu.javaClass.declaredFields) {
                    if ("mPopup" == field.name) {
                        field.isAccessible = true
                        val menuPopupHelper = field.get(menu)

                        @SuppressLint("PrivateApi") val classPopupHelper = Class.forName(
                            menuPopupHelper.javaClass.name
                        )
                        val setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", Boolean::class.javaPrimitiveType
                        )
                        setForceIcons.invoke(menuPopupHelper, true)
                        break
                    }
                }
            } else {
                menu.setForceShowIcon(true)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        // Returns true for the two handled entries and false for any other item.
        menu.setOnMenuItemClickListener { item: MenuItem ->
            if (item.itemId == R.id.menu_share_news) {
                FullNewsActivity.shareNews(activity, news.heading, news.url)
                return@setOnMenuItemClickListener true
            } else if (item.itemId == R.id.menu_report) {
                onReport(news)
                return@setOnMenuItemClickListener true
            }

            return@setOnMenuItemClickListener false
        }

        menu.show()
    }


    fun update(loadAd: Boolean) {
        // Does nothing on an empty list or while loading.
        if (itemCount < 1 || loading) return

        notifyItemChanged(0)

        // A new ad is requested only when asked, on API 23 or higher, and with at least header
        // plus one row.
        if (!loadAd || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || itemCount < 2) return

        // The held ad is destroyed and cleared before the request, so a failed load leaves adItem
        // null and no new ad is inserted.
        adItem?.ad?.destroy()
        adItem = null
        time = System.currentTimeMillis()
        adBinded = false

        NativeAdUtils.loadAdMobNative(activity, adUnitId) { nAd ->
            // An ad that arrives after the host was destroyed is freed rather than kept, and one
            // from an earlier request that landed first is freed before this one replaces it.
            if (activity.isDestroyed) { nAd?.destroy(); return@loadAdMobNative }
            adItem?.ad?.destroy()
            adItem = if (nAd != null) {
                AdapterItem.AdItem(nAd)
            } else null

            // A new ad is placed by resubmitting the current rows; submitList reinserts adItem at
            // index 2.
            if (adItem != null) {
                val news = items.filterIsInstance<AdapterItem.NewsItem>()
                    .map { it.news }

                val tbls = items.filterIsInstance<AdapterItem.TblItem>()
                    .map { it.data }

                submitList(news, tbls, loading)
            }
        }
    }

    /**
     * Frees the held ad and drops the reference without resubmitting the list.
     */
    fun onHide() {
        adItem?.ad?.destroy()
        adItem = null
    }

    /**
     * Same release as onHide, for when the host is destroyed.
     */
    fun onDestroy() {
        adItem?.ad?.destroy()
        adItem = null
    }

    /**
     * Rebuilds the whole list: header, content, optional ad at index 2, then the loading marker
     * last if loading.
     */
    fun submitList(newsList: List<News>, tblList: List<NewsTbl>, loading: Boolean) {
        val listItems: MutableList<AdapterItem> = mutableListOf(AdapterItem.HeaderItem)
        if (newsList.isNotEmpty()) {
            var index = 0
            var tblIndex = 0
            for (news in newsList) {
                listItems.add(AdapterItem.NewsItem(news))
                // Interleave one tbl item after every fourth news item
                if(index > 0 && index%4 == 0){
                    if(tblList.isNotEmpty() && tblIndex < tblList.size){
                        val tbl = tblList[tblIndex]
                        listItems.add(AdapterItem.TblItem(tbl))
                        tblIndex++
                    }
                }
                index++
            }
        } else if (tblList.isNotEmpty()) {
            // Without news, every tbl entry is listed in order with no interleaving.
            listItems.addAll(tblList.map { AdapterItem.TblItem(it) })
        } else {
            if (!loading && isError) {
                listItems.add(AdapterItem.EmptyItem)
            }
        }

        adItem?.let {
            // Index 2 is just after the first content row; with only the header (size 1) the ad is
            // left out, and with header plus one row it goes at the end.
            if (listItems.size >= 2) {
                listItems.add(2, it)
            }
        }

        if (loading) {
            println("adding loading item and previously added " + listItems.size)
            listItems.add(AdapterItem.LoadingItem)
        }

        this.loading = loading

        // The diff is computed against the old list before items is swapped, then dispatched so
        // only changed rows are animated and rebound.
        val diffResult = DiffUtil.calculateDiff(NewsDiffCallback(items, listItems))
        this.items = listItems
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Collects unmarked tbl entries between the two positions inclusive, skipping positions past
     * the end; while loading it returns an empty list.
     */
    fun getVisibleBetween(firstVisible: Int, lastVisible: Int): List<NewsTbl> {
        val visibleList = mutableListOf<NewsTbl>()

        if (loading) return visibleList

        for (i in firstVisible..lastVisible) {
            if (items.size <= i) continue

            val item = items[i]
            if (item is AdapterItem.TblItem) {
                if (!item.data.marked) {
                    visibleList.add(item.data)
                }
            }
        }
        return visibleList
    }
}
