// Stand-in for media3's RTSP media source (media3-exoplayer-rtsp), which is not served here: it
// connects to nothing and fails while preparing, so the player reports an error for an rtsp://
// address.
package androidx.media3.exoplayer.rtsp

import androidx.media3.common.MediaItem
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.Allocator
import java.io.IOException

class RtspMediaSource private constructor(private val mediaItem: MediaItem) : BaseMediaSource() {

    class Factory {
        fun createMediaSource(mediaItem: MediaItem): RtspMediaSource = RtspMediaSource(mediaItem)
    }

    override fun getMediaItem(): MediaItem = mediaItem

    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {}

    override fun maybeThrowSourceInfoRefreshError() {
        throw IOException("RTSP is not available: ${mediaItem.localConfiguration?.uri}")
    }

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        throw IllegalStateException("RTSP is not available")

    override fun releasePeriod(mediaPeriod: MediaPeriod) {}

    override fun releaseSourceInternal() {}
}
