package com.welrovan.smart.android.dytheme.adapterx

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.model.DySectionItem

open class ItemViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView)

/**
 * The store's grid: each section is a header row over its items, spanCount to a row, and a footer
 * row at the end shows the next page loading or, after a failed load, a reload button.
 */
abstract class DySectionedAdapter<T>(
    private val activity: Activity,
    private val spanCount: Int,
    private val onReloadTap: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val sections: MutableList<DySectionItem<T>> = mutableListOf()
    private var loading = false
    private var failed = false

    abstract val itemLayoutId: Int

    abstract fun onCreateItem(itemView: View): ItemViewHolder<T>

    abstract fun onBindItem(holder: ItemViewHolder<T>, item: T, isLeft: Boolean, isRight: Boolean)

    abstract fun updateItemUUID(uuid: String, downloaded: T)

    fun setSections(list: List<DySectionItem<T>>) {
        sections.clear()
        sections.addAll(list.filter { it.items.isNotEmpty() })
        notifyDataSetChanged()
    }

    fun setFooter(loading: Boolean, failed: Boolean) {
        this.loading = loading
        this.failed = failed
        notifyItemChanged(itemCount - 1)
    }

    /** Headers and the footer take the whole row. */
    val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int) = if (getItemViewType(position) == TYPE_ITEM) 1 else spanCount
    }

    /** The section and the index in it of a position; index -1 for the header. */
    private fun locate(position: Int): Pair<Int, Int> {
        var start = 0
        sections.forEachIndexed { i, section ->
            if (position <= start + section.items.size) return i to position - start - 1
            start += section.items.size + 1
        }
        return -1 to -1
    }

    override fun getItemCount() = sections.sumOf { it.items.size + 1 } + 1

    override fun getItemViewType(position: Int) = when {
        position == itemCount - 1 -> TYPE_FOOTER
        locate(position).second < 0 -> TYPE_HEADER
        else -> TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Rows are inflated with the activity, so they know the screen they are on.
        val inflater = LayoutInflater.from(activity)
        return when (viewType) {
            TYPE_ITEM -> onCreateItem(inflater.inflate(itemLayoutId, parent, false))
            TYPE_HEADER -> object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_dy_section, parent, false)) {}
            else -> object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_dy_footer, parent, false)) {}
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_ITEM -> {
                val (section, index) = locate(position)
                onBindItem(holder as ItemViewHolder<T>, sections[section].items[index],
                    index % spanCount == 0, index % spanCount == spanCount - 1)
            }
            TYPE_HEADER -> (holder.itemView as TextView).text = sections[locate(position).first].title
            else -> {
                holder.itemView.findViewById<View>(R.id.footer_progress).visibility = if (loading) View.VISIBLE else View.GONE
                holder.itemView.findViewById<View>(R.id.footer_reload).apply {
                    visibility = if (failed && !loading) View.VISIBLE else View.GONE
                    setOnClickListener { onReloadTap() }
                }
            }
        }
    }

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
        const val TYPE_FOOTER = 2
    }
}
