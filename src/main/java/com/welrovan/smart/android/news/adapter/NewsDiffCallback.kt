/*
 * Tells DiffUtil how to match rows between two AdapterItem lists so list changes animate per row
 * instead of redrawing the whole list.
 */
package com.welrovan.smart.android.news.adapter

import androidx.recyclerview.widget.DiffUtil

import com.welrovan.smart.android.news.model.AdapterItem

class NewsDiffCallback(
    private val oldList: List<AdapterItem>,
    private val newList: List<AdapterItem>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean {
        val o = oldList[oldPosition]
        val n = newList[newPosition]


        // Header, loading, empty and ad rows each count as the same row whenever both sides have
        // that type, so their placeholder rows move or change in place rather than being removed
        // and re-added.
        if ((o is AdapterItem.HeaderItem) && (n is AdapterItem.HeaderItem)) return true
        if ((o is AdapterItem.LoadingItem) && n is AdapterItem.LoadingItem) return true
        if ((o is AdapterItem.EmptyItem) && (n is AdapterItem.EmptyItem)) return true
        if (o is AdapterItem.AdItem && n is AdapterItem.AdItem) return true

        if (o is AdapterItem.NewsItem && n is AdapterItem.NewsItem) {
            // News and Tbl rows match by id, so an edited article still counts as the same row.
            return o.news.id == n.news.id
        }

        if (o is AdapterItem.TblItem && n is AdapterItem.TblItem) {
            return o.data.data.id == n.data.data.id
        }
        return false;
    }

    override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
        // Uses AdapterItem equality, so a content change is seen only when equals reports a
        // difference.
        return oldList[oldPosition] == newList[newPosition]
    }
}
