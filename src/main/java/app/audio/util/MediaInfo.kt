package app.audio.util

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.Size

/** Reads a media file's own metadata, and an image's size, with Android's own readers. */
object MediaInfo : LoggerAware {
    /**
     * duration: play time in milliseconds; width, height and frameRate (frames per second) of a
     * video; 0 where the file tells none.
     */
    data class Metadata(val duration: Long, val width: Int = 0, val height: Int = 0, val frameRate: Float = 0f)

    fun readMetadata(path: String): Metadata {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            fun number(key: Int) = retriever.extractMetadata(key)?.toLongOrNull() ?: 0L
            val duration = number(MediaMetadataRetriever.METADATA_KEY_DURATION)
            val frames = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
            Metadata(
                duration,
                number(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt(),
                number(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt(),
                if (duration > 0) frames * 1000f / duration else 0f,
            )
        } catch (e: Exception) {
            // A file that is no media at all has no duration.
            logger.warn("no metadata in {}: {}", path, e.message)
            Metadata(0L)
        } finally {
            retriever.release()
        }
    }

    /** The image's width and height in pixels, read from its header; 0 x 0 when unreadable. */
    fun readImageSize(path: String): Size {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        return Size(maxOf(options.outWidth, 0), maxOf(options.outHeight, 0))
    }
}
