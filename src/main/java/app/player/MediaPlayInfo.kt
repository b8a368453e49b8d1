package app.player

/**
 * One item for ImagePlayer: mediaDuration is how many seconds it shows, mediaInterval how many seconds
 * it then waits before reporting 100.
 */
data class MediaPlayInfo(
    var mediaId: String = "",
    var mediaType: String = "",
    var mediaSource: String = "",
    var mediaDuration: Int = 0,
    var mediaInterval: Int = 0,
    var repeatCount: Int = 0,
    var playLast: Long = 0L,
)
