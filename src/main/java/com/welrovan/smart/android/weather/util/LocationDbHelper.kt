package com.welrovan.smart.android.weather.util

import com.welrovan.smart.android.weather.util.DatabaseUtils.City

object LocationDbHelper {

    /**
     * Better matches of the query first: the city named so, then names starting with it, then
     * cities of the country with that code, then names holding it; alike matches by name, then country.
     */
    class CityComparator(query: String) : Comparator<City> {
        /**
         * Trimmed and lowercased once, so " Paris " and "paris" rank alike. An empty query ranks
         * every name 1, or 0 for an empty name.
         */
        private val query = query.trim().lowercase()

        private fun rank(city: City): Int {
            val name = city.name.orEmpty().lowercase()
            return when {
                name == query -> 0
                name.startsWith(query) -> 1
                // A country code ranks 2 only when the name matched neither way first.
                city.country.orEmpty().lowercase() == query -> 2
                else -> 3
            }
        }

        override fun compare(a: City, b: City): Int =
            compareValuesBy(a, b, { rank(it) }, { it.name.orEmpty().lowercase() }, { it.country })
    }
}
