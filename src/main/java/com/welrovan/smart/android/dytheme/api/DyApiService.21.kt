package com.welrovan.smart.android.dytheme.api

/**
 * Single shared instance created on first access; it holds no state.
 */
object DyApiService {

}
