/*
 * Groups one permission request: name, request code, permission strings and SDK bounds.
 */
package com.quavario.omegastudio.model

data class LaunchPermission(
    val permissionName      : String,
    val requestCode         : Int,
    val requestPermissions  : Array<String>,
    val minSdkVer           : Int = 0,
    val maxSdkVer           : Int = 0,
)
