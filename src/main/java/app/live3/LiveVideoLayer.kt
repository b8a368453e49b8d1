/*
 * Plays a playlist of videos on a render layer and adapts it to the Controller interface.
 * setLayerMeta drops any metadata whose content MD5 matches the last one applied. It stores new
 * metadata as Compose state and calls processRenderUpdate. The first update wires up the player
 * callback and renderer, and the renderer returns a SurfaceTexture asynchronously. Later updates
 * post processMediaPlayCurrent to the main thread. When the player ends or fails,
 * processMediaPlayNext does not play anything itself: it writes the chosen media id into
 * LiveMetaManager's snapshot and leaves playback unchanged until metadata carrying that id reaches
 * setLayerMeta.
 */
package app.live3

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.Surface

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

import app.audio.service.LiveMetaManager
import app.audio.util.LoggerAware
import app.live2.LiveLayerMeta
import app.live2.LiveMediaMeta
import app.player.VideoPlayInfo
import app.player.MediaPlayerController
import render.LayerComposer
import render.LayerRender
import render.LayerView
import render.RenderTarget

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantReadWriteLock

import kotlin.concurrent.read
import kotlin.concurrent.withLock
import kotlin.concurrent.write

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/* ---------------- Controller 适配层 ---------------- */
class LiveVideoLayer(private val context: Context) : Controller, LoggerAware {
    /**
     * Set to true only on the main thread, after the renderer delivers its SurfaceTexture; until
     * then, processRenderUpdate posts no playback.
     */
    private var surfaceReady: Boolean = false
    /**
     * Guards the one-time wiring; the call that sets it returns without posting playback, because
     * the texture listener starts playback itself.
     */
    private var initialized = false
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null

    /**
     * Replaced as a whole in setLayerMeta and read through .value everywhere else; getUiState
     * exposes it read-only.
     */
    private var layerMetaState: MutableState<LiveLayerMeta> = mutableStateOf(LiveLayerMeta())
    private val metaLock = ReentrantReadWriteLock() // 控制布局更新

    /**
     * Holds the content MD5 of the last applied metadata; a matching hash makes setLayerMeta a
     * no-op.
     */
    private var layerMetaHash: String = "" // 是否修改的标志

    private val renderLock = ReentrantReadWriteLock()
    /**
     * Called from setLayerMeta while metaLock's write lock is held, so the locks are always taken
     * in the order metaLock, then renderLock.
     */
    private fun processRenderUpdate() {
        logger.info("LiveVideoLayer.processRenderUpdate begin")
        renderLock.writeLock().withLock {
            try {
                // 绑定关系
                if (!initialized) {
                    player.setCallback { playInfo, playStatus ->
                        onPlayerStatusUpdate(playInfo, playStatus)
                    } // 播放器状态回调

                    // The render thread is started before the view is attached and before a frame
                    // texture is requested at the current layer width and height.
                    videoRenderer.startRenderThread() // 操作渲染器
                    videoRenderer.addDstLayerView(mediaHolder)
                    videoRenderer.setFrameSurfaceTexture(
                        width = layerMetaState.value.layerWidth,
                        height = layerMetaState.value.layerHeight,
                        listener = {
                            Handler(Looper.getMainLooper()).post {
                                // 视频相关
                                this.surfaceTexture = it
                                this.surface = Surface(it) // 视频相关
                                this.surfaceReady = true
                                // 播放正常视频, 直接播放
                                processMediaPlayCurrent()
                            }
                        }
                    )
                    initialized = true
                    return
                }
                if (surfaceReady) {
                    // Posted, so playback runs after renderLock is released rather than inside it.
                    Handler(Looper.getMainLooper()).post { processMediaPlayCurrent() }
                }
            } catch (e: Exception) {
                logger.error(e.message, e)
            }
        }
    }

    private val videoRenderer: LayerRender = LayerRender(this, renderType = 10, renderName = "Video")
    private val mediaHolder: LayerView = LayerView(context)
    private val player: MediaPlayerController = MediaPlayerController()

    /**
     * Bounded to 50 ids with the oldest evicted first; adding a 51st id drops the first, which
     * makes that media eligible again in processMediaPlayNext.
     */
    private val playedMediaIds = CopyOnWriteArrayList<String>()
    private fun addPlayedMedia(mediaId: String) {
        playedMediaIds.add(mediaId)
        while (playedMediaIds.size > 50) {
            playedMediaIds.removeAt(0)
        }
    }

    /**
     * Queries the player again on every read.
     */
    val playerState get() = player.getProgress()

    private fun onPlayerStatusUpdate(playInfo: VideoPlayInfo, playStatus: Int) {
        logger.info("LiveVideoLayer.onPlayerStatusUpdate playStatus=${playStatus}")
        // 100 表示播放结束, 40 表示播放失败: 都换下一个
        if (playStatus == 100 || playStatus == 40) {
            processMediaPlayNext()
        }
    }

    /**
     * Checks run in order: an empty list stops everything, an empty id picks the next media, and
     * the "playend" id keeps the player idle.
     */
    private fun processMediaPlayCurrent() {
        logger.info("LiveVideoLayer.processMediaPlayCurrent begin")
        try {
            if (layerMetaState.value.srcMediaVideoList.isEmpty()) {
                player.stopPlayer()
                videoRenderer.setRenderNeedDraw(false)
                return
            }
            if (layerMetaState.value.currentMediaVideoMediaId.isEmpty()) {
                logger.info("LiveVideoLayer currentMediaVideoMediaId isEmpty")
                processMediaPlayNext()
                return
            }
            if (layerMetaState.value.currentMediaVideoMediaId == "playend") {
                logger.info("LiveVideoLayer currentMediaVideoMediaId playend")
                return
            }
            // 存在设置的情况
            if (player.getPlayInfo().mediaId != layerMetaState.value.currentMediaVideoMediaId) {
                // A restart happens only when the requested id differs from the player's; metadata
                // changes that keep the same id only refresh volume and filter.
                val dstMedia = layerMetaState.value.srcMediaVideoList.find { it.mediaId == layerMetaState.value.currentMediaVideoMediaId }
                // An id that is not in the list stops the player.
                if (dstMedia == null) {
                    player.stopPlayer()
                    return
                } else {
                    val playInfo = VideoPlayInfo(dstMedia.mediaId, dstMedia.mediaSrc)
                    videoRenderer.setRenderNeedDraw(true)
                    player.playOnSurface(playInfo, surface!!)
                    // Recorded so that processMediaPlayNext skips this media.
                    addPlayedMedia(dstMedia.mediaId)
                }
            }
            // 更新音量
            player.setVolume(layerMetaState.value.srcMediaVideoVolume)
            // 更新过滤镜
            videoRenderer.applyFilterData(layerMetaState.value.srcMediaVideoFilter)
        } catch (e: Exception) {
            logger.error(e.message, e)
        }
    }
    private fun processMediaPlayNext() {
        logger.info("LiveVideoLayer.processMediaPlayNext begin")
        try {
            // Keeps list order, so the sequential pick is the earliest unplayed entry.
            val mediaList: MutableList<LiveMediaMeta> = mutableListOf()
            layerMetaState.value.srcMediaVideoList.forEachIndexed { _, media ->
                if (!playedMediaIds.contains(media.mediaId)) {
                    mediaList.add(media)
                }
            }
            if (mediaList.isEmpty()) { // 所有的都已经播放结束
                // Every media has been played, so "playend" is published asynchronously on Main
                // while rendering and the player stop right away.
                CoroutineScope(Dispatchers.Main).launch {
                    val newLiveMeta = LiveMetaManager.obtainManager().snapshotMeta()
                    newLiveMeta.srcVideoMeta.currentMediaId = "playend"
                    LiveMetaManager.obtainManager().updateVideoPlay(newLiveMeta.srcVideoMeta)
                }
                videoRenderer.setRenderNeedDraw(false)
                player.stopPlayer()
                return
            }
            // Anything other than "random" takes the first unplayed entry. For example, with list
            // A, B, C and only A played, sequential picks B and random picks B or C.
            val dstMedia: LiveMediaMeta =
                when (layerMetaState.value.srcMediaVideoPlayOrder) {
                    "sequential" -> {
                        mediaList.first()
                    }

                    "random" -> {
                        mediaList.random()
                    }

                    else -> {
                        mediaList.first()
                    }
                }

            logger.info("LiveVideoLayer.dstMedia=[{}]", dstMedia)
            // Only publishes the choice; playback starts when processMediaPlayCurrent later sees
            // this id in the layer metadata.
            CoroutineScope(Dispatchers.Main).launch {
                val newLiveMeta = LiveMetaManager.obtainManager().snapshotMeta()
                newLiveMeta.srcVideoMeta.currentMediaId = dstMedia.mediaId
                LiveMetaManager.obtainManager().updateVideoPlay(newLiveMeta.srcVideoMeta)
            }

        } catch (e: Exception) {
            logger.error(e.message, e)
        }
    }
    override fun getState(): RenderTarget {
        return LayerComposer.getInstance().videoTexture
    }

    override fun clear() {
        // Clearing does not reset this layer's state; it only asks the composer to render a frame.
        LayerComposer.getInstance().renderFrame() // 触发刷新
    }

    override fun getHandler(): LayerView {
        return mediaHolder
    }

    /**
     * The lock covers only fetching the state object; later reads of its value are not locked.
     */
    override fun getUiState(): State<LiveLayerMeta> {
        metaLock.read {
            return layerMetaState
        }
    }

    fun setLayerMeta(layerMeta: LiveLayerMeta) {
        metaLock.write {
            // The hash is compared before anything is assigned, so identical metadata neither
            // updates the UI state nor calls processRenderUpdate.
            if (layerMetaHash == layerMeta.getContentMd5()) {
                logger.info("LiveVideoLayer.setLayerMeta layerMetaHash=[{}]没有变化", layerMeta.getContentMd5())
                return
            } else {
                layerMetaHash = layerMeta.getContentMd5()
                logger.info("LiveVideoLayer.setLayerMeta layerMetaHash=[{}]", layerMeta.getContentMd5())
            }
            layerMetaState.value = layerMeta
            processRenderUpdate()
        }
    }
    fun setPlayPosition(positionMs: Long) { // 设置播放位置
        player.seekTo(positionMs)
    }
}
