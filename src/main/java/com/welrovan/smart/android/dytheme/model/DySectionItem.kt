package com.welrovan.smart.android.dytheme.model

/** A titled section of the store's lists. */
data class DySectionItem<T>(val title: String, val items: List<T>)
