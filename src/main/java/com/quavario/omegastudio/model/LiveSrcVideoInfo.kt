package com.quavario.omegastudio.model

/**
 * 直播源视频信息模型（源的属性）
 */
data class LiveSrcVideoInfo(
    val mediaList: MutableList<LiveSrcVideoNode> = mutableListOf(),
    var playOrder: String = "sequential",
    var playVolume: Int = 100,
    var currentMediaId: String = "",
    var currentWidth: Int = 1080, // 当前正在播出的视频宽度，默认 1080
    var currentHeight: Int = 1920, // 当前正在播出的视频高度，默认 1920
    var currentX: Int = 0, // 当前正在播出的视频 X 坐标，默认 0
    var currentY: Int = 0, // 当前正在播出的视频 Y 坐标，默认 0
    var currentVersion: Long = 0L
)
