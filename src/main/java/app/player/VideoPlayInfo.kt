/*
 * Holds a video item's id and source path.
 */
package app.player

data class VideoPlayInfo(
    var mediaId: String = "",
    var mediaSource: String = "",
) {
    override fun toString(): String {
        return "VPlayInfo(mediaId=$mediaId, mediaSource=$mediaSource)"
    }
}
