package com.quavario.omegastudio.model

/**
 * 直播源图片节点模型
 */
data class LiveSrcImageNode(
    var id: String = "",
    var name: String = "",
    var filePath: String = "",
    var fileSize: Long = 0L,
    var mediaImageWidth: Int = 0,
    var mediaImageHeight: Int = 0
)
