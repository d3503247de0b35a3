package com.welrovan.smart.android.weather.util

/** Rows of the city database (locations_cloud.db, table cities). */
object DatabaseUtils {

    /**
     * Fields hold their defaults, 0 and null, until filled in.
     */
    class City {
        var id: Int = 0
        var name: String? = null
        /** Country code, e.g. "GB". */
        var country: String? = null
        var coord: Coord? = null
    }

    class Coord {
        var lat: Double = 0.0
        var lon: Double = 0.0
    }
}
