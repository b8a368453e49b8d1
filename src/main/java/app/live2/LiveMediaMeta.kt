package app.live2

/**
 * 媒体配置
 */
data class LiveMediaMeta(
    var mediaId: String = "",
    var mediaType: String = "",
    var mediaSrc: String = ""
)
