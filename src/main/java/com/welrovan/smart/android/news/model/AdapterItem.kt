package com.welrovan.smart.android.news.model

import com.google.android.gms.ads.nativead.NativeAd
import com.welrovan.smart.android.news.tbl.model.NewsTbl

/** A row of the news list: the trending header, a news or recommended item, an ad, or a state row. */
sealed class AdapterItem {
    /**
     * Single objects, so each of these rows is one shared instance.
     */
    object HeaderItem : AdapterItem()
    object LoadingItem : AdapterItem()
    object EmptyItem : AdapterItem()
    data class NewsItem(val news: News) : AdapterItem()
    data class TblItem(val data: NewsTbl) : AdapterItem()
    /**
     * ad is nullable, so a row can hold an ad slot with no ad in it.
     */
    data class AdItem(val ad: NativeAd?) : AdapterItem()
}
