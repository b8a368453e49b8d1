package com.quavario.omegastudio.model

/**
 * 直播源图片信息模型
 */
data class LiveSrcImageInfo(
    val mediaList: MutableList<LiveSrcImageNode> = mutableListOf(),
    var playOrder: String = "loop",
    var playAlpha: Int = 100,
    var playDuration: String = "10-30",
    var playInterval: String = "10-30",
    var currentMediaId: String = "",
    var currentWidth: Int = 300, // 图片宽度，默认300
    var currentHeight: Int = 300, // 图片高度，默认300
    var currentX: Int = 0, // X 坐标
    var currentY: Int = 0, // Y 坐标
    var currentVersion: Long = 0L
)
