/*
 * Keeps a background image layer in step with the latest LiveLayerMeta. setLayerMeta ignores a
 * meta whose content MD5 matches the last one applied; otherwise it stores the meta in a Compose
 * state and calls processRenderUpdate. The first processRenderUpdate registers the player status
 * callback, starts the render thread and attaches the LayerView, then posts a main-thread task
 * that sets ready and starts playback. Later updates post playCurrentMedia only after ready is
 * set. playCurrentMedia picks the media to show, restarts the ImagePlayer only when that media
 * changes, and always reapplies the alpha.
 */
package app.live3

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import app.audio.service.LiveMetaManager
import app.audio.util.LoggerAware
import app.live2.LiveLayerMeta
import app.live2.LiveMediaMeta
import app.player.MediaPlayInfo
import app.player.ImagePlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import render.LayerComposer
import render.LayerRender
import render.LayerView
import render.RenderTarget
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * 背景层
 */
class LiveBgLayer(
    private val mContext: Context
) : Controller, LoggerAware {

    /**
     * initialized flips on the first processRenderUpdate, under renderLock; ready flips later on
     * the main thread, so updates that arrive before then post nothing, and the first posted task
     * reads whatever meta is current when it runs.
     */
    private var initialized: Boolean = false
    private var ready: Boolean = false
    private var layerMetaState: MutableState<LiveLayerMeta> = mutableStateOf(LiveLayerMeta())
    private val metaLock = ReentrantReadWriteLock()
    /**
     * MD5 of the last meta applied by setLayerMeta, compared so that identical content does not
     * trigger a render update.
     */
    private var layerMetaHash: String = ""
    private val renderLock = ReentrantReadWriteLock()

    private val renderer = LayerRender(this, renderType = 20, "Bg")

    // 渲染目标
    private var renderTarget = LayerView(mContext)

    // 播放器
    private val player = ImagePlayer()

    // 最近播放的媒体ID，最多保留50条
    private val playedMediaIds = CopyOnWriteArrayList<String>()
    /**
     * Drops from the front, so the oldest ids go first; for example, the 51st add removes index 0
     * and leaves 50 entries.
     */
    private fun addPlayedMedia(mediaId: String) {
        playedMediaIds.add(mediaId)
        while (playedMediaIds.size > 50) playedMediaIds.removeAt(0)
    }

    private fun playCurrentMedia() {
        logger.info("LiveBgLayer.processMediaPlayCurrent begin")
        try {
            // With no background media, the player is released and drawing is switched off, so no
            // stale frame remains on screen.
            if (layerMetaState.value.srcMediaBgList.isEmpty()) {
                logger.info("LiveBgLayer srcMediaBgList isEmpty")
                player.release()
                renderer.setRenderNeedDraw(false)
                return
            }
            // 要播放的媒体
            var dstMedia: LiveMediaMeta? = layerMetaState.value.srcMediaBgList.find { it.mediaId == layerMetaState.value.currentMediaBgMediaId }
            // If currentMediaBgMediaId matches nothing, the first entry is played, and that choice
            // is written back through LiveMetaManager on a Main-dispatcher coroutine that runs
            // after this method returns.
            if (dstMedia == null) {
                dstMedia = layerMetaState.value.srcMediaBgList[0]
                CoroutineScope(Dispatchers.Main).launch {
                    val meta = LiveMetaManager.obtainManager().snapshotMeta()
                    meta.srcBgMeta.currentMediaId = dstMedia.mediaId
                    LiveMetaManager.obtainManager().updateBgPlay(meta.srcBgMeta)
                }
            }
            logger.info("LiveBgLayer dstMedia=[{}]", dstMedia)

            // 检查当前播放的媒体
            val currentPlayInfo = player.getPlayInfoLocked()
            logger.info("LiveBgLayer currentPlayInfo=[{}]", currentPlayInfo)
            // Compares against dstMedia, the media that should be showing. When the player already
            // reports that id, playback is left untouched and only the alpha below is applied.
            if (currentPlayInfo.mediaId != dstMedia.mediaId) {
                // mediaDuration works out to 2,592,000, with repeatCount 3 and no interval between
                // repeats.
                val mediaPlayInfo = MediaPlayInfo(
                    mediaId = dstMedia.mediaId,
                    mediaType = dstMedia.mediaType,
                    mediaSource = dstMedia.mediaSrc,
                    mediaDuration = 30 * 24 * 60 * 60,
                    repeatCount = 3,
                    mediaInterval = 0,
                )
                // The frame size is taken from the layer meta and set before playWithRender, so
                // the renderer has the layer's dimensions before the new media starts.
                renderer.setFrameSize(layerMetaState.value.layerWidth, layerMetaState.value.layerHeight)
                logger.info("LiveBgLayer setFrameSize w=${layerMetaState.value.layerWidth} h=${layerMetaState.value.layerHeight}")
                player.playWithRender(mediaPlayInfo, renderer)
                addPlayedMedia(dstMedia.mediaId)
            }
            // Runs even when the media is unchanged, so a meta that only changes srcMediaBgAlpha
            // still takes effect.
            player.updateRenderAlpha(layerMetaState.value.srcMediaBgAlpha)
        } catch (ex: Exception) {
            logger.error(ex.message, ex)
        }
    }

    /**
     * The status is only logged; it does not change playback or drawing.
     */
    fun onPlayerStatusUpdate(playInfo: MediaPlayInfo, playStatus: Int) {
        logger.info("LiveBgLayer.onPlayerStatusUpdate playStatus=$playStatus")
    }

    private fun processRenderUpdate() {
        logger.info("LiveBgLayer.processRenderUpdate begin")
        val writeLock = renderLock.writeLock()
        writeLock.lock()
        try {
            if (!initialized) {
                // 设置播放器的输出的回调
                player.setStatusCallback(
                    callback = { playInfo, playStatus ->
                        onPlayerStatusUpdate(playInfo, playStatus)
                    }
                )

                // 重置帧大小
                renderer.startRenderThread()

                // 添加目标渲染
                renderer.addDstLayerView(renderTarget)

                // Posted to the main looper, so this runs after the caller has released renderLock
                // and metaLock, and playCurrentMedia reads layerMetaState without holding
                // metaLock.
                Handler(Looper.getMainLooper()).post {
                    ready = true
                    playCurrentMedia()
                }
                initialized = true
            } else {
                // 播放当前媒体
                if (ready) {
                    Handler(Looper.getMainLooper()).post {
                        playCurrentMedia()
                    }
                }
            }
        } catch (ex: Exception) {
            logger.error(ex.message, ex)
        } finally {
            writeLock.unlock()
        }
    }

    /**
     * Returns the bgTexture held by the LayerComposer singleton, not an object owned by this
     * layer.
     */
    override fun getState(): RenderTarget {
        return LayerComposer.getInstance().bgTexture
    }

    override fun clear() {
        LayerComposer.getInstance().renderFrame()
    }

    override fun getHandler(): LayerView {
        return renderTarget
    }

    /**
     * Holds the metaLock write lock while it swaps the state and calls processRenderUpdate, which
     * also takes renderLock.
     */
    fun setLayerMeta(layerMeta: LiveLayerMeta) {
        val writeLock = metaLock.writeLock()
        writeLock.lock()
        try {
            val contentMD5 = layerMeta.getContentMd5()
            if (layerMetaHash == contentMD5) {
                logger.info("LiveBgLayer.setLayerMeta layerMetaHash=[{}]没有变化", contentMD5)
            } else {
                layerMetaHash = contentMD5
                logger.info("LiveBgLayer.setLayerMeta layerMetaHash=[{}]", contentMD5)

                // 更新状态
                layerMetaState.value = layerMeta

                // 更新渲染
                processRenderUpdate()
            }
        } finally {
            writeLock.unlock()
        }
    }

    /**
     * Returns the same MutableState object each time; the read lock covers only this return, and
     * callers see later value changes through Compose.
     */
    override fun getUiState(): State<LiveLayerMeta> {
        val readLock = metaLock.readLock()
        readLock.lock()
        try {
            return layerMetaState
        } finally {
            readLock.unlock()
        }
    }
}
