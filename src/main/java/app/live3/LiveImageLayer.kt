/*
 * Plays a list of images one at a time on a layer that a render thread draws into a preview view.
 * setLayerMeta skips a layer meta whose content hash matches the last one; otherwise it stores the
 * meta in Compose state and calls updateRender. The first updateRender call wires the player's
 * status callback, starts the render thread and attaches the preview view; every call then has
 * playCurrentMedia run on the main looper. playCurrentMedia starts the image that the meta names
 * as current, while playNextMedia never starts a player itself: it only writes the chosen id, or
 * "playend", back through LiveMetaManager. A bounded history of played ids keeps images from
 * repeating.
 */
package app.live3

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import app.audio.service.LiveMetaManager
import app.audio.util.LoggerAware
import app.live2.LiveLayerMeta
import app.live2.LiveMediaMeta
import app.live2.randomImagePlayDuration
import app.live2.randomImagePlayInterval
import app.player.MediaPlayInfo
import app.player.ImagePlayer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import render.LayerComposer
import render.LayerRender
import render.LayerView
import render.RenderTarget

class LiveImageLayer(mContext: Context) : Controller, LoggerAware {
    /**
     * Makes sure the player callback, render thread and view attachment are set up only once, on
     * the first updateRender call.
     */
    private var renderInitialized = false
    /**
     * Set only inside the first posted runnable, so updateRender calls made before it runs post
     * nothing extra; that runnable reads the newest meta anyway.
     */
    private var playbackStarted = false

    private var layerMetaState = mutableStateOf(LiveLayerMeta())
    private val stateLock = ReentrantReadWriteLock()
    /**
     * Content hash of the last accepted meta, compared in setLayerMeta to drop repeats.
     */
    private var layerMetaHash = ""

    /**
     * Makes overlapping updateRender calls run one after another.
     */
    private val renderLock = ReentrantReadWriteLock()

    // ids of the most recently played images, oldest first
    private val playedMediaIds = CopyOnWriteArrayList<String>()

    private val imageRenderer = LayerRender(this, 20, "Image")
    private val previewView = LayerView(mContext)

    private val mediaPlayer = ImagePlayer()

    fun setLayerMeta(layerMeta: LiveLayerMeta) {
        stateLock.writeLock().withLock {
            // An identical meta returns before touching the state or the player, so resending it
            // does not restart the current image.
            if (this.layerMetaHash == layerMeta.getContentMd5()) {
                logger.info("LiveImageLayer.setLayerMeta layerMetaHash=[{}]没有变化", layerMeta.getContentMd5())
                return
            }
            this.layerMetaHash = layerMeta.getContentMd5()
            logger.info("LiveImageLayer.setLayerMeta layerMetaHash=[{}]", layerMeta.getContentMd5())
            // The state is written before updateRender so that the posted playCurrentMedia reads
            // the new meta.
            this.layerMetaState.value = layerMeta

            // 切换播放任务
            updateRender()
        }
    }

    override fun getUiState(): State<LiveLayerMeta> {
        // Returns the State holder itself, not a copy of its value, so callers see every later
        // meta written by setLayerMeta.
        return stateLock.readLock().withLock {
            layerMetaState
        }
    }

    override fun getHandler(): LayerView {
        return previewView
    }

    override fun clear() {
        LayerComposer.getInstance().renderFrame()
    }

    override fun getState(): RenderTarget {
        return LayerComposer.getInstance().imageTexture
    }

    /**
     * Adds an id to the history and trims it to the 50 newest entries. For example, adding the
     * 51st id drops the oldest one. With more than 50 images, an image can come back before every
     * image has played.
     */
    private fun recordPlayedMedia(mediaId: String) {
        playedMediaIds.add(mediaId)
        while (playedMediaIds.size > 50) {
            playedMediaIds.removeAt(0)
        }
    }


    private fun onPlayerStatusUpdate(playInfo: MediaPlayInfo, playStatus: Int) {
        logger.info("LiveImageLayer.onPlayerStatusUpdate playStatus=" + playStatus)

        // on status 100 release the player and advance to the next image
        if (playStatus == 100) {
            // Runs on the main looper, like the other playback steps. The finished player is
            // released before playNextMedia picks a successor.
            Handler(Looper.getMainLooper()).post {
                this.mediaPlayer.release()
                this.playNextMedia()
            }
        }
    }

    private fun playCurrentMedia() {
        logger.info("LiveImageLayer.processMediaPlayCurrent begin")
        try {
            // With no images, the player is released and nothing is chosen.
            if (layerMetaState.value.srcMediaImageList.isEmpty()) {
                logger.info("LiveImageLayer srcMediaImageList isEmpty")
                mediaPlayer.release()
                return
            }
            // An empty current id means nothing has been chosen yet, so a choice is requested.
            if (layerMetaState.value.currentMediaImageMediaId.isEmpty()) {
                logger.info("LiveImageLayer currentMediaImageMediaId isEmpty")
                playNextMedia()
                return
            }
            // "playend" is the marker that playNextMedia writes when no image is left. The player
            // was already released there, so this only stops.
            if (layerMetaState.value.currentMediaImageMediaId == "playend") {
                logger.info("LiveImageLayer currentMediaImageMediaId playend")
                return
            }
            var dstMedia: LiveMediaMeta? = null
            for (item in layerMetaState.value.srcMediaImageList) {
                if (item.mediaId == layerMetaState.value.currentMediaImageMediaId) {
                    dstMedia = item
                    break
                }
            }
            logger.info("LiveImageLayer processMediaPlayCurrent dstMedia=[{}]", dstMedia)
            // A current id that is not in the list is treated like an empty one, and another image
            // is chosen.
            if (dstMedia == null) {
                playNextMedia()
                return
            }

            val currentPlayInfo = mediaPlayer.getPlayInfoLocked()
            logger.info("LiveImageLayer currentPlayInfo=[{}]", currentPlayInfo)

            // The player is restarted only when it holds a different image. A meta update that
            // keeps the same current id only changes the alpha below.
            if (currentPlayInfo.mediaId != layerMetaState.value.currentMediaImageMediaId) {
                val dstPlayInfo = MediaPlayInfo(
                    mediaId = dstMedia.mediaId,
                    mediaType = dstMedia.mediaType,
                    mediaSource = dstMedia.mediaSrc,
                    mediaDuration = layerMetaState.value.randomImagePlayDuration(),
                    mediaInterval = layerMetaState.value.randomImagePlayInterval(),
                    playLast = 0L
                )
                imageRenderer.let {
                    it.setFrameSize(layerMetaState.value.layerWidth, layerMetaState.value.layerHeight)
                    mediaPlayer.playWithRender(dstPlayInfo, it)
                    recordPlayedMedia(dstMedia.mediaId)
                }
            }
            mediaPlayer.updateRenderAlpha(layerMetaState.value.srcMediaImageAlpha)
        } catch (e: Exception) {
            logger.error(e.message, e)
        }
    }

    private fun playNextMedia() {
        logger.info("LiveImageLayer.processMediaPlayNext begin")
        try {
            // The candidates are the listed images whose ids are not in the recent history.
            val nextList: MutableList<LiveMediaMeta> = mutableListOf()
            for (item in layerMetaState.value.srcMediaImageList) {
                if (!playedMediaIds.contains(item.mediaId)) {
                    nextList.add(item)
                }
            }
            if (nextList.isEmpty()) {
                logger.info("mLiveLayerMeta.srcMediaImagePlayOrder=[{}]", layerMetaState.value.srcMediaImagePlayOrder)
                // Only "loop" starts over. For example, with 3 images all played, loop clears the
                // history and picks the first image again, while sequential or random leave the
                // list empty and end playback.
                if (layerMetaState.value.srcMediaImagePlayOrder == "loop") {
                    playedMediaIds.clear()
                    nextList.addAll(layerMetaState.value.srcMediaImageList)
                }
            }
            if (nextList.isEmpty()) {
                mediaPlayer.release()
                // The "playend" marker is written back through a main-thread coroutine from a
                // fresh snapshot of the meta, rather than by changing layerMetaState directly.
                CoroutineScope(Dispatchers.Main).launch {
                    val newState = LiveMetaManager.obtainManager().snapshotMeta()
                    newState.srcImageMeta.currentMediaId = "playend"
                    LiveMetaManager.obtainManager().updateImagePlay(newState.srcImageMeta)
                }
                return
            }
            // "random" picks any unplayed image. Every other order takes the first unplayed image
            // in list order.
            val dstMedia = when (layerMetaState.value.srcMediaImagePlayOrder) {
                "sequential" -> nextList.first()
                "loop" -> nextList.first()
                "random" -> nextList.random()
                else -> nextList.first()
            }
            logger.info("LiveImageLayer processMediaPlayNext dstMedia=[{}]", dstMedia)
            // Only the current id is published here; recordPlayedMedia runs later, when
            // playCurrentMedia actually starts the image.
            CoroutineScope(Dispatchers.Main).launch {
                val newState = LiveMetaManager.obtainManager().snapshotMeta()
                newState.srcImageMeta.currentMediaId = dstMedia.mediaId
                LiveMetaManager.obtainManager().updateImagePlay(newState.srcImageMeta)
            }
        } catch (e: Exception) {
            logger.error(e.message, e)
        }
    }

    private fun updateRender() {
        logger.info("LiveImageLayer.processRenderUpdate begin")
        renderLock.writeLock().withLock {
            try {
                // The status callback is registered before any play starts, so the first image's
                // status-100 event reaches onPlayerStatusUpdate.
                if (!renderInitialized) {
                    mediaPlayer.setStatusCallback { playInfo, playStatus -> onPlayerStatusUpdate(playInfo, playStatus) }
                    imageRenderer.startRenderThread()
                    imageRenderer.addDstLayerView(previewView)
                    Handler(Looper.getMainLooper()).post {
                        playbackStarted = true
                        playCurrentMedia()
                    }

                    renderInitialized = true
                } else if (playbackStarted) {
                    Handler(Looper.getMainLooper()).post {
                        playCurrentMedia()
                    }
                }
            } catch (e: Exception) {
                logger.error(e.message, e)
            }
        }
    }

}
