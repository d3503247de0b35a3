package com.welrovan.smart.android.dytheme.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Milliseconds since the epoch as an ISO 8601 UTC time, e.g. 2026-12-12T21:30:00.000Z. */
fun convertMillisToISO8601(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(millis))

@JvmName("convertMillisToISO8601Of")
fun Long.convertMillisToISO8601(): String = convertMillisToISO8601(this)
