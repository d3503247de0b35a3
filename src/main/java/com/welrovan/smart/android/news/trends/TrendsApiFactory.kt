package com.welrovan.smart.android.news.trends

object TrendsApiFactory {

    /**
     * Keyed by upper-case ISO code. Countries may share a code, as US and CA share 1.
     */
    private val dialCodes = mapOf(
        "US" to "1", "CA" to "1", "GB" to "44", "DE" to "49", "FR" to "33", "ES" to "34", "IT" to "39",
        "IN" to "91", "BR" to "55", "MX" to "52", "JP" to "81", "AU" to "61", "RU" to "7", "TR" to "90"
    )

    /** The international dialling code of an ISO country code, "" when not known. */
    fun getDialCode(countryCode: String): String = dialCodes[countryCode.uppercase()] ?: ""
}
