package com.welrovan.smart.android.dytheme.db

enum class InitResult { SUCCESS, ATTEMPT_FAILED, FAILED_NO_NETWORK, FAILED_NO_TOKEN, DISABLE, SERVICE_FAILED, BUSINESS_DISABLE, FAILED }

/** The names are stored, used as preference suffixes and JSON keys, and sent to the server. */
enum class TagType { Theme, Wallpaper, Icon }

/**
 * ThemeType names are stored in the theme_type column of the themes table.
 */
enum class ThemeType { Dynamic, PlayStore }

enum class QueryType { CATEGORY, COLOR, TAG }
