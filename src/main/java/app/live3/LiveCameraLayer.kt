/*
 * Drives a layer that shows either a local camera or a video, chosen by the mediaType of
 * srcMediaDeviceCamera. setLayerMeta drops metas whose content MD5 is unchanged, stores the rest
 * in a Compose state and calls initRender. The first initRender registers status callbacks for
 * both players, starts the render thread, attaches the view, applies a default filter and requests
 * a 1920x1080 SurfaceTexture. When that texture arrives, the main thread wraps it in a Surface,
 * sets surfaceReady and calls refreshPlayback; later updates post refreshPlayback only once
 * surfaceReady is set. refreshPlayback shuts down the inactive source before starting the other on
 * the shared Surface.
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
import app.audio.util.LoggerAware
import app.live2.LiveLayerMeta
import app.player.CameraPlayer
import app.player.DevicePlayInfo
import app.player.VideoPlayInfo
import app.player.MediaPlayerController
import render.LayerRenderFilter
import render.LayerComposer
import render.LayerRender
import render.LayerView
import render.RenderTarget
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * 摄像头层
 */
class LiveCameraLayer(
    mContext: Context
) : Controller, LoggerAware {

    private var initialized: Boolean = false
    /**
     * surfaceTexture, surface and surfaceReady are written only inside the main-thread post in
     * initRender, and surface is assigned before surfaceReady is set to true.
     */
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null
    private var surfaceReady: Boolean = false
    private var layerMetaState: MutableState<LiveLayerMeta> = mutableStateOf(LiveLayerMeta())
    private val metaLock = ReentrantReadWriteLock()
    private var layerMetaHash: String = ""
    private val renderLock = ReentrantReadWriteLock()

    // 渲染
    private val renderer = LayerRender(this, renderType = 10, "Camera")

    // 渲染目标
    private var renderTarget = LayerView(mContext)

    // 视频播放器
    private val videoPlayer = MediaPlayerController()

    // 摄像头播放器
    private val cameraPlayer = CameraPlayer(mContext)

    /**
     * Runs from the video player's status 40 and 100 callbacks; in camera mode it only stops
     * drawing.
     */
    private fun processMediaPlayNext() {
        logger.info("LiveCameraLayer.processMediaPlayNext begin")
        try {
            if (layerMetaState.value.srcMediaDeviceCamera.mediaType == "LocalCamera") {
                renderer.setRenderNeedDraw(false)
                return
            }
            // 停止当前媒体后重新刷新播放
            videoPlayer.stopPlayer()
            // The posted refreshPlayback starts the video again only if
            // videoPlayer.playInfo.mediaId no longer equals the meta's mediaId after stopPlayer.
            Handler(Looper.getMainLooper()).post {
                refreshPlayback()
            }
        } catch (ex: Exception) {
            logger.error(ex.message, ex)
        }
    }

    fun onVideoPlayerStatusUpdate(playInfo: VideoPlayInfo, playStatus: Int) {
        logger.info("LiveCameraLayer.onVideoPlayerStatusUpdate playStatus=$playStatus")
        // Status 10 turns drawing on; 40 and 100 turn it off and go to processMediaPlayNext.
        if (playStatus == 10) {
            renderer.setRenderNeedDraw(true)
        } else if (playStatus == 40) {
            renderer.setRenderNeedDraw(false)
            processMediaPlayNext()
        } else if (playStatus == 100) {
            renderer.setRenderNeedDraw(false)
            processMediaPlayNext()
        }
    }

    /**
     * Same status mapping as the video callback, but the camera is never restarted from here.
     */
    fun onCameraPlayerStatusUpdate(playInfo: DevicePlayInfo, playStatus: Int) {
        logger.info("LiveCameraLayer.onCameraPlayerStatusUpdate playStatus=$playStatus")
        if (playStatus == 10) {
            renderer.setRenderNeedDraw(true)
        } else if (playStatus == 40) {
            renderer.setRenderNeedDraw(false)
        } else if (playStatus == 100) {
            renderer.setRenderNeedDraw(false)
        }
    }

    private fun refreshPlayback() {
        try {
            // Guards the surface!! uses below; surfaceReady is true only after surface has been
            // assigned.
            if (!surfaceReady) return

            // An empty mediaId means nothing should show, so both the video player and the camera
            // are shut down.
            if (layerMetaState.value.srcMediaDeviceCamera.mediaId.isEmpty()) {
                renderer.setRenderNeedDraw(false)
                // 停止播放
                videoPlayer.stopPlayer()

                // 关闭摄像头
                cameraPlayer.releaseCamera()
                return
            }

            if (layerMetaState.value.srcMediaDeviceCamera.mediaType == "LocalCamera") {
                // 先关闭媒体
                if (videoPlayer.playInfo.mediaId.isNotEmpty()) {
                    renderer.setRenderNeedDraw(false)
                    // 停止播放
                    videoPlayer.stopPlayer()
                }
                // 打开摄像头
                if (cameraPlayer.playInfo.cameraId != layerMetaState.value.srcMediaDeviceCamera.mediaId) {
                    val playInfo = DevicePlayInfo(cameraId = layerMetaState.value.srcMediaDeviceCamera.mediaId)
                    // The requestRender runs while drawing is off; drawing is then turned back on
                    // before startPlayback.
                    renderer.setRenderNeedDraw(false)
                    renderer.requestRender()
                    renderer.setRenderNeedDraw(true)
                    cameraPlayer.startPlayback(playInfo, surface!!)
                }
            } else {
                // 先关闭摄像头
                if (cameraPlayer.playInfo.cameraId.isNotEmpty()) {
                    renderer.setRenderNeedDraw(false)
                    cameraPlayer.releaseCamera()
                }
                // 打开媒体
                if (videoPlayer.playInfo.mediaId != layerMetaState.value.srcMediaDeviceCamera.mediaId) {
                    val mediaInfo = VideoPlayInfo(
                        mediaId = layerMetaState.value.srcMediaDeviceCamera.mediaId,
                        mediaSource = layerMetaState.value.srcMediaDeviceCamera.mediaSrc,
                    )
                    // Drawing is turned on before playOnSurface; status 10 from the video callback
                    // also sets it.
                    renderer.setRenderNeedDraw(true)
                    videoPlayer.playOnSurface(mediaInfo, surface!!)
                }
            }
            // Alpha and chroma key are reapplied on every pass that reaches here, including when
            // no source changed, but not after the empty-mediaId return.
            renderer.setTextureAlpha(layerMetaState.value.srcMediaDeviceCameraAlpha)
            // The chroma key type is fixed at 1; only the amplitude comes from the meta's green
            // similarity.
            renderer.setChromakeyType(1)
            renderer.setChromakeyAmplitude(layerMetaState.value.srcMediaDeviceCameraGreenSimilarity)
        } catch (ex: Exception) {
            logger.error(ex.message, ex)
        }
    }

    private fun initRender() {
        val writeLock = renderLock.writeLock()
        writeLock.lock()
        try {
            if (!initialized) {
                // 设置播放器的输出的回调
                cameraPlayer.setCallback(
                    callback = { dPlayInfo, playStatus ->
                        // 播放器状态回调
                        onCameraPlayerStatusUpdate(dPlayInfo, playStatus)
                    }
                )
                // 设置播放器的输出的回调
                videoPlayer.setCallback(
                    callback = { vPlayInfo, playStatus ->
                        // 播放器状态回调
                        onVideoPlayerStatusUpdate(vPlayInfo, playStatus)
                    }
                )
                // 重置帧大小
                renderer.startRenderThread()

                // 添加目标渲染
                renderer.addDstLayerView(renderTarget)

                // 应用默认滤镜数据
                renderer.applyFilterData(LayerRenderFilter())

                // 设置帧大小并获取输出的 SurfaceTexture
                renderer.setFrameSurfaceTexture(1920, 1080) {
                    // 在主线程中使用
                    Handler(Looper.getMainLooper()).post {
                        surfaceTexture = it
                        surface = Surface(surfaceTexture)
                        surfaceReady = true
                        refreshPlayback()
                    }
                }
                initialized = true
            } else {
                // 播放当前媒体
                if (surfaceReady) {
                    Handler(Looper.getMainLooper()).post {
                        refreshPlayback()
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
     * Returns the LayerComposer singleton's cameraTexture, which this layer shares rather than
     * owns.
     */
    override fun getState(): RenderTarget {
        return LayerComposer.getInstance().cameraTexture
    }

    override fun clear() {
        LayerComposer.getInstance().renderFrame()
    }

    override fun getHandler(): LayerView {
        return renderTarget
    }

    /**
     * Holds the metaLock write lock while it updates the state and runs initRender, which also
     * takes renderLock.
     */
    fun setLayerMeta(layerMeta: LiveLayerMeta) {
        val writeLock = metaLock.writeLock()
        writeLock.lock()
        try {
            val contentMD5 = layerMeta.getContentMd5()
            if (layerMetaHash == contentMD5) {
                logger.info("LiveCameraLayer.setLayerMeta layerMetaHash=[{}]没有变化", contentMD5)
            } else {
                layerMetaHash = contentMD5
                logger.info("LiveCameraLayer.setLayerMeta layerMetaHash=[{}]", contentMD5)

                // 更新状态
                layerMetaState.value = layerMeta

                // 更新渲染
                initRender()
            }
        } finally {
            writeLock.unlock()
        }
    }

    /**
     * Returns the same MutableState object each time; the read lock covers only the return of the
     * reference.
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
