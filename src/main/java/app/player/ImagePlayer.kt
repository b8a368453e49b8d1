/*
 * Plays one still image or GIF onto a LayerRender for a set time, waits an interval and reports
 * through a status callback. playWithRender calls release and then play, which loads the first
 * frame under the write lock and starts a coroutine running renderFrames to hand frames on until
 * the time runs out. Frame handoff and getPlayInfoLocked take the read lock, while play, release
 * and updateRenderAlpha take the write lock, so recycling never overlaps a handoff. Codes sent are
 * 10 on loading, 40 on failure or cancellation, and 100 when an item ends.
 */
package app.player

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.audio.util.LoggerAware
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.concurrent.withLock
import pl.droidsonroids.gif.GifDrawable
import render.LayerRender

class ImagePlayer : LoggerAware{

    private var playJob: Job? = null
    private val lock = ReentrantReadWriteLock()
    private var playInfo = MediaPlayInfo()
    private var playRender : LayerRender? = null
    private var frameBitmap : Bitmap? = null
    private var gifDrawable : GifDrawable? = null
    private var statusCallback: (MediaPlayInfo, Int) -> Unit = { _, _ -> }

    fun setStatusCallback(callback: (MediaPlayInfo, Int) -> Unit) {
        statusCallback = callback
    }

    /**
     * Returns the current object itself, not a copy made here. The read lock keeps the read from
     * overlapping play or release replacing the field.
     */
    fun getPlayInfoLocked(): MediaPlayInfo {
        val lock = lock.readLock()
        lock.lock()
        try {//确保业务逻辑层线程安全
            return playInfo
        } finally {
            lock.unlock()
        }
    }

    private fun notifyPlayStatusUpdate(playInfo: MediaPlayInfo, playStatus: Int) {
        logger.info("IPlayer notifyPlayStatusUpdate status=[{}] playInfo=[{}] ",playStatus, playInfo)
        statusCallback(playInfo, playStatus)
    }

    fun playWithRender(playInfo: MediaPlayInfo, playRender: LayerRender ) {
        logger.info("IPlayer playWithRender playInfo=[{}] playRender=[{}]",playInfo, playRender)
        this.release()
        this.play(playInfo, playRender)
    }

    /**
     * Suspends until the item ends. It launches the timed loop as its own job in a fresh scope,
     * stores that job in playJob for release to cancel, and joins it.
     */
    suspend fun renderFrames() {
        // The item this job plays: release replaces the field before the job's cancel status.
        val playInfo = playInfo
        playJob = CoroutineScope(Dispatchers.Default).launch {
            try {
                logger.info("IPlayer 播放单张时长=[{}]s等待完成", playInfo.mediaDuration)
                var startTime :Long = System.currentTimeMillis()
                var index = 1
                var frame: Bitmap? = null
                var frameDelay = 100L
                // mediaDuration is in seconds. With 5, the loop runs while at most 5000 ms have
                // passed, so a still image is handed on about 50 times at 100 ms each.
                while (isActive && System.currentTimeMillis() - startTime <= (playInfo.mediaDuration * 1000L) ) {
                    // Under the read lock, so release can't recycle the frame while it is handed
                    // on; once release has cancelled this job, no frame is handed on at all.
                    lock.readLock().withLock {
                        if (!isActive) return@withLock
                        if (playInfo.mediaType.contains("image_gif", ignoreCase = true)){
                            gifDrawable?.let{
                                // The GIF frame index and wait come from whatever frame the
                                // drawable currently holds, so the loop samples the drawable
                                // rather than stepping through frames itself.
                                index = it.currentFrameIndex
                                frame = it.getCurrentFrame()
                                frameDelay = it.getFrameDuration(it.currentFrameIndex).toLong()
                            }
                        }else{
                            frameBitmap?.let {
                                // 静态图片帧序号递增，超过 1000 后从 1 重新开始
                                if ( ++index > 1000) index = 1
                                frame = it
                                frameDelay = 100L
                            }
                        }

                        playRender?.setFrameBitmap(index, frame!!)
                    }
                    // 延迟
                    delay(frameDelay)
                }
                // Sent once the duration ends and before the interval wait. release sends the same
                // value when it clears the item.
                playRender?.setFrameBitmapIndex(-1)
                logger.info("IPlayer 播放间隔时长=[{}]s等待完成", playInfo.mediaInterval)
                delay(playInfo.mediaInterval * 1000L)
                // Reached only if neither delay was cancelled. A cancelled delay throws kotlinx's
                // cancellation exception, which is this java.util.concurrent type, so it lands in
                // the first catch and only 40 is sent.
                notifyPlayStatusUpdate(playInfo, 100)
            } catch (e: CancellationException) {
                notifyPlayStatusUpdate(playInfo, 40)
                logger.error(e.message, e)
            } catch (e: Exception) {
                notifyPlayStatusUpdate(playInfo, 40)
                notifyPlayStatusUpdate(playInfo, 100)
                logger.error(e.message, e)
            }
        }
        // If release has already cleared playJob, nothing is joined and this returns at once.
        // Otherwise the coroutine started by play stays alive until the item ends.
        playJob?.join()
        logger.info("IPlayer 媒体渲染结束")
    }

    private fun loadFirstFrame(): Boolean {
        // Sent before the file check, so a missing file still yields 10, followed by 40 and 100
        // from play.
        notifyPlayStatusUpdate(playInfo, 10)
        val mediaFile = File(playInfo.mediaSource)
        if (!mediaFile.exists()) {
            return false
        }
        if (playInfo.mediaType.contains("image_gif", ignoreCase = true)){
            // Opened by path, so the drawable owns the file and recycle closes it.
            gifDrawable = GifDrawable(playInfo.mediaSource)
            // A GIF's first frame goes out with the drawable's own index.
            playRender?.setFrameBitmap(gifDrawable!!.getCurrentFrameIndex(), gifDrawable!!.getCurrentFrame())
        }else{
            val options = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            frameBitmap = BitmapFactory.decodeFile(playInfo.mediaSource, options)
            if (frameBitmap == null) {
                return false
            }else{
                // A still image starts at index 1, which the loop raises to 2 on its first pass.
                playRender?.setFrameBitmap(1, frameBitmap!!)
            }
        }
        return true
    }


    fun updateRenderAlpha(alpha: Int) {
        val lock = lock.writeLock()
        lock.lock()
        try {
            playRender?.setTextureAlpha(alpha)
        } finally {
            lock.unlock()
        }
    }

    fun play(playInfo: MediaPlayInfo, playRender: LayerRender) {
        val lock = lock.writeLock()
        lock.lock()
        try {
            this.playRender = playRender
            this.playInfo = playInfo
            // A file that fails to decode (a corrupt GIF) is reported like a missing one.
            val firstFrameLoaded = try { loadFirstFrame() } catch (e: Exception) { logger.error(e.message, e); false }
            logger.info("IPlayer bRendFirstFrame=[{}]",firstFrameLoaded)
            // On failure the item ends at once with 40 and 100, and no render coroutine starts.
            if (!firstFrameLoaded) {
                notifyPlayStatusUpdate(this.playInfo, 40)
                notifyPlayStatusUpdate(this.playInfo, 100)
                return
            }
            // Launched separately so play returns at once. The write lock covers only loading, not
            // rendering. Undispatched, so renderFrames sets playJob before the lock is let go and
            // a release that follows at once cancels this item.
            CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) {
                renderFrames()
            }
        } finally {
            lock.unlock()
        }
    }

    /**
     * Cancels the job before recycling, all under the write lock. A handoff already holding the
     * read lock finishes first, and later ones see the job cancelled.
     */
    fun release() {
        val lock = lock.writeLock()
        lock.lock()
        try {
            playJob?.cancel()
            playJob = null
            playRender?.setFrameBitmapIndex(-1)
            // A running job keeps its own captured item, so its final reports still name that
            // item.
            playInfo = MediaPlayInfo()
            gifDrawable?.let{
                it.recycle()
                gifDrawable = null
            }
            if (frameBitmap != null) {
                frameBitmap!!.recycle()
                frameBitmap = null
            }
        } finally {
            lock.unlock()
        }
    }

}
