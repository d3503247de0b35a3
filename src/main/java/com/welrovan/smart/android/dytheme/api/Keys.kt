package com.welrovan.smart.android.dytheme.api

/** Keys of the "GameZop" preferences that DyApiService writes and reads. */
object Keys {
    /**
     * Changing a value orphans whatever existing installs already stored under the old key.
     */
    const val pendingTokenUpdate = "pending_firebase"
    const val pendingUserInfoUpload = "pending_l_data"
    const val ipData = "ip_data"
    const val countryCode = "countryCode"
}
