/*
 * Holds background image settings: a mutable image list plus alpha, size, position and version,
 * all with defaults.
 */
package com.quavario.omegastudio.model

data class LiveSrcBgInfo(
    val mediaList: MutableList<LiveSrcImageNode> = mutableListOf(),
    var playAlpha: Int = 100,
    var currentMediaId: String = "",
    var currentWidth: Int = 1080,
    var currentHeight: Int = 1920,
    var currentX: Int = 0,
    var currentY: Int = 0,
    var currentVersion: Long = 0
)
