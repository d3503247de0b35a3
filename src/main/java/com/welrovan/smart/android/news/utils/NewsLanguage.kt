/*
 * Keeps the news language in news_prefs. getLang returns the saved code, or the device locale's
 * language until setNewsLanguage saves one.
 */
package com.welrovan.smart.android.news.utils

import android.content.Context
import java.util.Locale

private const val PREFS = "news_prefs"
private const val KEY_LANGUAGE = "news_language"

/** The chosen news language; the device's language until one is chosen. */
fun getLang(context: Context): String =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(KEY_LANGUAGE, null) ?: Locale.getDefault().language

/**
 * JvmName avoids a Java signature clash with getLang(Context).
 */
@JvmName("getLangOf")
fun Context.getLang(): String = getLang(this)

fun setNewsLanguage(context: Context, lang: String) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, lang).apply()
}
