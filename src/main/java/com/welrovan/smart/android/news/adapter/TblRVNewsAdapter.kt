/*
 * Backs a news feed RecyclerView: a trending header row, then Tbl news rows, with a loading,
 * load-more or empty placeholder. submitList and empty() rebuild the whole AdapterItem list and
 * apply it through a NewsDiffCallback diff. getItemViewType picks a layout from each item's class
 * and position, and onBindViewHolder wires clicks to FullNewsActivity. Tbl items whose marked flag
 * is false go to onViewTbl when they are bound or reported visible, and getVisibleBetween collects
 * them for a scroll range.
 */
package com.welrovan.smart.android.news.adapter

import android.app.Activity
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.welrovan.smart.android.news.FullNewsActivity
import com.welrovan.smart.android.news.R
import com.welrovan.smart.android.news.TrendingLayout
import com.welrovan.smart.android.news.model.AdapterItem
import com.welrovan.smart.android.news.tbl.model.NewsTbl

/**
 * onViewTbl receives each unmarked NewsTbl when it is bound or reported visible; this adapter
 * never sets marked itself, so it may fire repeatedly for the same item.
 */
class TblRVNewsAdapter(private val activity: Activity, private val onViewTbl: (NewsTbl) -> Unit) :RecyclerView.Adapter<TblRVNewsAdapter.Companion.VH>() {
    companion object {
        const val TYPE_CENTER_LOADING = 1
        const val TYPE_EMPTY = 2
        const val TYPE_LOAD_MORE = 3
        const val TYPE_NEWS_TBL = 4
        const val TYPE_NEWS_TBL_FIRST = 5
        /**
         * Trends is 0; other view types are 1 to 5, and any unknown type gets a blank view in
         * onCreateViewHolder.
         */
        const val TYPE_TRENDS = 0

        open class VH(view: View) : RecyclerView.ViewHolder(view)

        open class NewsTblVH(view: View) : VH(view) {

            private val imageViewNews: ImageView = itemView.findViewById(R.id.imageViewNews)
            private val textViewTitle: TextView = itemView.findViewById(R.id.textViewTitle)
            private val textViewPublishedAt: TextView = itemView.findViewById(R.id.textViewPublishedAt)
            private val textViewSource: TextView = itemView.findViewById(R.id.textViewSource)
            private val imageViewSource: ImageView = itemView.findViewById(R.id.imageViewSource)
            val imageViewShare: ImageView = itemView.findViewById(R.id.newsMore)
            /**
             * Nullable so a layout that has no tv_sponsored view still binds.
             */
            private val tvSponsored: TextView? = itemView.findViewById(R.id.tv_sponsored)

            init {
                imageViewShare.setColorFilter(Color.parseColor("#777777"), PorterDuff.Mode.SRC_ATOP)
                // onBind never shows the source icon again, so it stays hidden for every bound
                // row.
                imageViewSource.visibility = View.GONE
            }

            open fun onBind(newsItem: NewsTbl) {
                textViewTitle.text = newsItem.data.name
                // INVISIBLE rather than GONE keeps the label's space, so rows line up whether or
                // not they are sponsored.
                tvSponsored?.visibility = if (newsItem.isSponsored) View.VISIBLE else View.INVISIBLE
                textViewPublishedAt.text = "\u25cf ${newsItem.newsTime}"
                textViewSource.text = newsItem.data.branding.toString()
                // Only the first thumbnail is loaded; an empty thumbnail list hides the image
                // entirely.
                val thumbnail = newsItem.data.thumbnail.firstOrNull()

                when {
                    thumbnail != null -> {
                        Glide.with(itemView.context).load(thumbnail.url).into(imageViewNews)
                        imageViewNews.visibility = View.VISIBLE
                    }
                    else -> {
                        imageViewNews.visibility = View.GONE
                    }
                }
            }
        }

        /**
         * Binds exactly like NewsTblVH; only its inflated layout differs.
         */
        class NewsTblVHFirst(view: View) : NewsTblVH(view)

        class TrendsVH(private val view: TrendingLayout, ac: Activity) : VH(view) {

            init {
                // The trending view is created once per holder, while each later bind only calls
                // update.
                view.create(ac, true);
                view.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }

            fun onBind() {
                view.update(true)
            }
        }
    }

    private var items = emptyList<AdapterItem>()
    private val layoutInflater: LayoutInflater = activity.layoutInflater
    /**
     * Both the list and this flag start in the loading state. The init block sets items directly
     * without notifying, since no observer is attached yet.
     */
    private var loading = true

    init {
        loading = true


        val newList = mutableListOf<AdapterItem>()
        newList.add(AdapterItem.HeaderItem)
        newList.add(AdapterItem.LoadingItem)
        loading = true
        items = newList

    }

    /**
     * Ends loading but keeps the news already shown. For example, [Header, Loading] becomes
     * [Header, Empty], and [Header, a, Loading] becomes [Header, a].
     */
    fun empty() {
        loading = false
        val newList = items.filterIsInstance<AdapterItem.TblItem>().map { it.data }
        submitList(newList , loading)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return when (viewType) {
            TYPE_TRENDS -> {
                TrendsVH(TrendingLayout(activity), activity)
            }

            TYPE_CENTER_LOADING -> {
                VH(layoutInflater.inflate(R.layout.holder_content_loading, parent, false))
            }

            TYPE_EMPTY -> {
                VH(layoutInflater.inflate(R.layout.holder_content_empty, parent, false))
            }

            TYPE_LOAD_MORE -> {
                VH(layoutInflater.inflate(R.layout.holder_content_loading_more, parent, false))
            }

            TYPE_NEWS_TBL -> {
                NewsTblVH(layoutInflater.inflate(R.layout.holder_content_news_tb, parent, false))
            }

            TYPE_NEWS_TBL_FIRST -> {
                NewsTblVHFirst(layoutInflater.inflate(R.layout.holder_content_news_first_tb, parent, false))
            }

            else -> {
                VH(View(activity))
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // init, submitList and empty() always leave at least the header, so this branch only
        // matters if items is emptied some other way.
        if (items.isEmpty()) return TYPE_CENTER_LOADING
        return when (val item = items[position]) {
            is AdapterItem.HeaderItem -> {
                TYPE_TRENDS
            }

            is AdapterItem.LoadingItem -> {
                // Position 1 sits right after the header, so a loading row with no news above it
                // is shown centered. For example, in [Header, a, b, Loading] the loading row is at
                // position 3 and uses the load-more layout.
                if (position == 1) {
                    TYPE_CENTER_LOADING
                } else {
                    TYPE_LOAD_MORE
                }
            }

            is AdapterItem.TblItem -> {
                // The first news row, directly under the header, gets its own layout.
                if (position == 1) TYPE_NEWS_TBL_FIRST else TYPE_NEWS_TBL
            }

            is AdapterItem.EmptyItem -> {
                println("${items[position]::class.java.name} EmptyItem:${position}")
                TYPE_EMPTY
            }

            else -> {
                println("${items[position]::class.java.name} ELSE:${position}")
                // Items of any other class also fall back to the empty layout.
                TYPE_EMPTY
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        when (val item = items[position]) {
            is AdapterItem.HeaderItem -> {
                // The type checks keep a holder from being bound with data it has no views for.
                if (holder is TrendsVH) {
                    holder.onBind()
                }
            }
            is AdapterItem.LoadingItem -> {

            }
            is AdapterItem.TblItem -> {
                if (holder is NewsTblVH) {
                    holder.onBind(item.data)
                    if (!item.data.marked) {
                        onViewTbl(item.data)
                    }

                    // Listeners are set again on every bind, so a recycled holder opens and shares
                    // the item it now shows.
                    holder.itemView.findViewById<View>(R.id.itemRoot).setOnClickListener {
                        FullNewsActivity.openLink(activity, item.data.data.name, item.data.data.url)
                    }

                    holder.imageViewShare.setOnClickListener {
                        FullNewsActivity.shareNews(activity, item.data.data.name, item.data.data.url)
                    }
                }
            }
            is AdapterItem.EmptyItem -> {

            }
            else -> {}
        }
    }

    fun update(loadAd:Boolean) {
        // Rebinds only the header row, which makes TrendsVH call update(true), and does so only
        // once loading has finished.
        if(itemCount>=1 && !loading) {
            notifyItemChanged(0)
        }
    }

    /**
     * Builds the rows as the header, then one row per NewsTbl, then EmptyItem if the list is empty
     * and not loading, then a trailing LoadingItem while loading. For example, ([], false) gives
     * [Header, Empty] and ([a, b], true) gives [Header, a, b, Loading].
     */
    fun submitList(tblList: List<NewsTbl>, loading: Boolean) {
        val newList = mutableListOf<AdapterItem>()
        newList.add(AdapterItem.HeaderItem)

        if (tblList.isNotEmpty()) {
            tblList.map { tbl ->
                newList.add(AdapterItem.TblItem(tbl))
            }
        } else if (!loading) {
            newList.add(AdapterItem.EmptyItem)
        }
        if (loading) {
            newList.add(AdapterItem.LoadingItem)
        }
        this.loading = loading
        // The diff must be taken against the old items before they are replaced, and items must
        // hold the new list before dispatch so the RecyclerView reads the new counts and rows.
        val diffResult = DiffUtil.calculateDiff(NewsDiffCallback(items, newList))
        items = newList
        diffResult.dispatchUpdatesTo(this)
    }

    fun onVisibleItemAt(position: Int) {
        // Positions outside the list are ignored, and only Tbl rows report a view.
        if (items.size > (position)) {
            items.getOrNull(position)?.let { item ->
                when (item) {
                    is AdapterItem.TblItem -> {
                        if (!item.data.marked) {
                            onViewTbl(item.data)
                        }
                    }
                    else -> {
                        //ignore
                    }
                }
            }
        }
    }

    fun getVisibleBetween(firstVisible: Int, lastVisible: Int): List<NewsTbl> {
        val visibleList = mutableListOf<NewsTbl>()
        // Returns nothing while loading, so placeholder-era ranges are never reported.
        if (loading) return visibleList
        // The range includes lastVisible; negative positions, such as -1 when nothing is visible,
        // fall through because getOrNull returns null for them.
        for (position in firstVisible until (lastVisible + 1)) {
            if (items.size > (position)) {
                items.getOrNull(position)?.let { item ->
                    when (item) {
                        is AdapterItem.TblItem -> {
                            if (!item.data.marked) {
                                visibleList.add(item.data)
                            }
                        }
                        else -> {
                            //ignore
                        }
                    }
                }
            }

        }

        // Holds only unmarked Tbl items, in list order.
        return visibleList
    }

    fun onDestroy() {

    }

    fun onHide() {

    }
}
