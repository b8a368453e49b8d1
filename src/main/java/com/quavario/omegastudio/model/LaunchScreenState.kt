/*
 * Launch screen state: error code (default 0) and message (default loading notice).
 */
package com.quavario.omegastudio.model

data class LaunchScreenState(
    val errorCode       : Int      = 0,
    val errorMessage    : String   = "应用加载中，请稍候...",
)
