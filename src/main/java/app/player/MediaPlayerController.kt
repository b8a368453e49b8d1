/*
 * Wraps one ExoPlayer instance that plays one media address at a time, with or without a Surface,
 * and reports playback states to a caller-supplied callback as integer codes. play and
 * playOnSurface first release any current player through stopPlayer. startPlayback then stores the
 * play info and surface, builds a fresh player through initPlayer, picks a media source from the
 * URI, and starts playback. A read-write lock guards the player and play info: getPlayInfo and
 * getProgress take the read lock, while starting, stopping, seeking and changing volume take the
 * write lock.
 */
package app.player

import android.net.Uri
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.rtmp.RtmpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import app.audio.util.LoggerAware
import com.quavario.omegastudio.MainApp
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.locks.ReentrantReadWriteLock

class MediaPlayerController: LoggerAware {

    /**
     * This lock is shared by every method that touches player, playInfo or videoSurface, but
     * setCallback does not take it.
     */
    @JvmField
    val lock = ReentrantReadWriteLock()
    @JvmField
    var player: ExoPlayer? = null
    @JvmField
    var playInfo: VideoPlayInfo = VideoPlayInfo()
    /**
     * Holds the surface from the latest startPlayback call; null means the player gets no video
     * output.
     */
    @JvmField
    var videoSurface: Surface? = null
    /**
     * Holds the result of the latest initPlayer call made by startPlayback: 200 if a player
     * exists, 500 if building it threw; it starts at 500.
     */
    @JvmField
    var statusCode = 500
    /**
     * The listener passes these status codes: 0 idle, 10 buffering, 20 ready, 100 ended and 40
     * error. The default callback ignores them.
     */
    @JvmField
    var callback: (playInfo: VideoPlayInfo, playStatus: Int) -> Unit = { _, _ -> }

    fun setCallback(callback: (playInfo: VideoPlayInfo, playStatus: Int) -> Unit) {
        this.callback = callback
    }


    fun getPlayInfo(): VideoPlayInfo {
        lock.readLock().lock()
        try {
            return playInfo
        } finally {
            lock.readLock().unlock()
        }
    }

    /**
     * Copies position and duration under the read lock. With no player, the PlaybackProgress
     * defaults come back unchanged.
     */
    fun getProgress(): PlaybackProgress {
        val progress = PlaybackProgress()
        lock.readLock().lock()
        try {
            player?.let {
                progress.currentPosition = it.currentPosition
                progress.totalDuration = it.duration
            }
        } finally {
            lock.readLock().unlock()
        }
        // ExoPlayer reports C.TIME_UNSET while the duration is unknown, for example before
        // preparing or on live streams; callers see -1 instead.
        if (progress.totalDuration == C.TIME_UNSET) {
            progress.totalDuration = -1L
        }
        return progress
    }

    /**
     * Does no locking of its own and relies on startPlayback holding the write lock. An existing
     * player is reused as is, so the listener is attached only once per player. Because stopPlayer
     * nulls the player, each play call builds a new one.
     */
    fun initPlayer(): Int {
        try {
            if (player != null) {
                return 200
            }
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    2000,   // 最小缓冲 2s
                    60_000,  // 最大缓冲 60s
                    2000,   // 播放前缓冲
                    2000    // 重新缓冲
                ).build()
            player = ExoPlayer.Builder(MainApp.getAppContext())
                .setLoadControl(loadControl)
                .build()
            player?.let {
                // The listener reads the callback and playInfo fields when each event fires, so a
                // later setCallback or startPlayback changes what gets reported.
                it.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        when (playbackState) {
                            Player.STATE_IDLE -> { // 空闲状态
                                callback.invoke(playInfo, 0)
                                logger.info("媒体播放器播放状态=[空闲状态]")
                            }
                            Player.STATE_BUFFERING -> { // 数据缓冲状态
                                callback.invoke(playInfo, 10)
                                logger.info("媒体播放器播放状态=[数据缓冲]")
                            }
                            Player.STATE_READY -> { // 准备播放状态
                                callback.invoke(playInfo, 20)
                                logger.info("媒体播放器播放状态=[准备播放]")
                            }
                            Player.STATE_ENDED -> { // 播放完成状态
                                callback.invoke(playInfo, 100)
                                logger.info("媒体播放器播放状态=[播放结束]")
                            }
                            else -> {
                                logger.info("媒体播放器播放状态=[{}]", playbackState)
                            }
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        logger.info("媒体播放器播放错误=[{}]", error.message)
                        callback.invoke(playInfo, 40)
                    }
                })
            }
            return 200
        } catch (e: Exception) {
            logger.error(e.message, e)
            return 500
        }
    }

    fun play(playInfo: VideoPlayInfo) {
        stopPlayer()
        startPlayback(playInfo, null)
    }

    /**
     * Same as play, but video frames are rendered to playSurface.
     */
    fun playOnSurface(playInfo: VideoPlayInfo, playSurface: Surface) {
        stopPlayer()
        startPlayback(playInfo, playSurface)
    }

    fun seekTo(position: Long) {
        lock.writeLock().lock()
        try {
            player?.let {
                it.seekTo(position)
            }
        } finally {
            lock.writeLock().unlock()
        }
    }

    fun setVolume(volume: Int) {
        lock.writeLock().lock()
        try {
            // Converts a 0 to 100 percentage to a gain rounded to one decimal place, so 57 becomes
            // 0.57 and then 0.6, and 100 becomes 1.0. No clamping is done here.
            val vol = BigDecimal(volume/100.0).setScale(1, RoundingMode.HALF_UP)
            player?.let {
                it.volume = vol.toFloat()
            }
        } finally {
            lock.writeLock().unlock()
        }
    }

    fun startPlayback(playInfo: VideoPlayInfo, surface: Surface?) {
        lock.writeLock().lock()
        try {
            this.playInfo = playInfo
            this.videoSurface = surface
            statusCode = initPlayer()
            logger.info("媒体播放器媒体源=[{}] 初始Code=[{}]", this.playInfo.mediaSource, statusCode)
            videoSurface?.let {
                logger.info("媒体播放器视频渲染目标=[{}]", it.toString())
            }
            // Source creation and binding happen only when a player exists. Otherwise the new
            // playInfo and surface stay stored, but nothing plays.
            if (statusCode == 200) {
                // 1. 创建媒体源
                val source = this.playInfo.mediaSource
                val uri = Uri.parse(source)
                // Order matters. RTMP and RTSP are matched by scheme first. A path ending in .m3u8
                // is tested before the http branch, so HTTP playlists go to HlsMediaSource. The
                // startsWith test also matches https. File, content and other URIs fall through to
                // the default progressive source.
                val mediaSource: BaseMediaSource = when {
                    // RTMP 流处理
                    uri.scheme?.startsWith("rtmp") == true -> {
                        val rtmpDataSourceFactory = RtmpDataSource.Factory()
                        ProgressiveMediaSource.Factory(rtmpDataSourceFactory)
                            .createMediaSource(MediaItem.fromUri(uri))
                    }
                    // RTSP 流处理
                    uri.scheme?.startsWith("rtsp") == true -> {
                        RtspMediaSource.Factory()
                            .createMediaSource(MediaItem.fromUri(uri))
                    }
                    // HLS 流处理
                    uri.lastPathSegment?.endsWith(".m3u8") == true -> {
                        HlsMediaSource.Factory(DefaultDataSource.Factory(MainApp.getAppContext()))
                            .createMediaSource(MediaItem.fromUri(uri))
                    }
                    // HTTP/HTTPS 流处理
                    uri.scheme?.startsWith("http") == true -> {
                        // 为HTTP/HTTPS配置网络参数
                        val dataSourceFactory = DefaultHttpDataSource.Factory()
                            .setConnectTimeoutMs(10000)
                            .setReadTimeoutMs(15000)
                            .setAllowCrossProtocolRedirects(true)
                        ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(MediaItem.fromUri(uri))
                    }
                    // 本地文件或其他协议
                    else -> {
                        ProgressiveMediaSource.Factory(DefaultDataSource.Factory(MainApp.getAppContext()))
                            .createMediaSource(MediaItem.fromUri(uri))
                    }
                }

                // 2. 绑定到播放器
                player?.let { player ->
                    // 设置视频输出
                    player.setVideoSurface(videoSurface)

                    // setMediaSource replaces whatever the player held, prepare starts loading,
                    // and playWhenReady starts playback once ready. This produces the buffering
                    // and ready callbacks.
                    player.setMediaSource(mediaSource)
                    player.prepare()
                    player.playWhenReady = true
                }
            }
        } catch (e: Exception) {
            // Failures from URI parsing or source creation are only logged, and statusCode can
            // still read 200 afterwards.
            logger.error(e.message, e)
        } finally {
            lock.writeLock().unlock()
        }
    }

    /**
     * Stops and releases the player, then nulls it so the next initPlayer builds a new one.
     * playInfo is reset even when no player existed. If stop or release throws, the error is
     * logged and player and playInfo keep their old values.
     */
    fun stopPlayer() {
        lock.writeLock().lock()
        try {
            try {
                player?.let {
                    it.stop()
                    it.release()
                    player = null
                }
                playInfo = VideoPlayInfo()
            } catch (e: Exception) {
                logger.error(e.message, e)
            }
        } finally {
            lock.writeLock().unlock()
        }
    }
}
