package app.audio.util

import android.media.MediaMetadataRetriever

/** Reads a media file's own metadata. */
object MediaInfo : LoggerAware {
    /** duration: play time in milliseconds, 0 where the file tells none. */
    data class Metadata(val duration: Long)

    fun readMetadata(path: String): Metadata {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            Metadata(duration?.toLongOrNull() ?: 0L)
        } catch (e: Exception) {
            // A file that is no media at all has no duration.
            logger.warn("no metadata in {}: {}", path, e.message)
            Metadata(0L)
        } finally {
            retriever.release()
        }
    }
}
