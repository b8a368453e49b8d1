/*
 * Turns each live-preview metadata snapshot into render settings for five layer objects and
 * publishes the visual ones in a fixed order. A coroutine started at construction collects a
 * version flow. For each positive version it reads a fresh snapshot and runs applyLiveMeta, which
 * rebuilds background, video, camera, audio and image metadata and hands each result to its
 * long-lived layer. It then publishes the visual layers, forwards the snapshot to the composer and
 * re-applies sound devices only when their settings change. One shared instance comes from obtain,
 * and the video layer's playback state and seeking are exposed.
 */
package app.live

import android.content.Context
import app.audio.service.LiveMetaManager
import app.audio.util.LoggerAware
import app.live2.LiveLayerMeta
import app.live2.LiveMediaMeta
import app.live3.LiveAudioLayer
import app.live3.LiveBgLayer
import app.live3.LiveCameraLayer
import app.live3.LiveImageLayer
import app.live3.LiveVideoLayer
import app.player.PlaybackProgress
import cn.hutool.core.io.FileUtil
import cn.hutool.core.text.CharSequenceUtil
import cn.hutool.crypto.SecureUtil
import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.model.LiveMetaInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import render.LayerComposer
import render.LayerRenderFilter
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/**
 * Each layer object is created once and kept for the life of the box, and applyLiveMeta only
 * replaces its metadata, so holders of these layers keep seeing the same objects.
 */
class LiveMediaLayerBox(mContext: Context) : LoggerAware {
    /**
     * Collection runs on the Default dispatcher, so applyLiveMeta and every setLayerMeta call
     * happen off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Stays empty until the first positive version is applied, then holds background, video,
     * camera and image in that order; the audio layer is never added.
     */
    private val layersFlow = MutableStateFlow<List<Any>>(emptyList())
    /**
     * Digest of the last sound-device settings pushed to the live service; no MD5 hex digest
     * equals the initial value, so the first applied snapshot always pushes devices.
     */
    private var lastHash = ""
    val layers: StateFlow<List<Any>> get() = layersFlow

    private val backgroundLayer = LiveBgLayer(mContext)
    private val videoLayer = LiveVideoLayer(mContext)
    private val audioLayer = LiveAudioLayer()
    private val cameraLayer = LiveCameraLayer(mContext)
    private val imageLayer = LiveImageLayer(mContext)

    /**
     * Bridges the manager's version flow to applyLiveMeta; versions of zero or below are ignored
     * and nothing is applied for them.
     */
    private class MetaFlowCollector(private val layerBox: LiveMediaLayerBox) : FlowCollector<Long> {
        override suspend fun emit(value: Long) {
            applyIfLoaded(value)
        }

        private suspend fun applyIfLoaded(version: Long) {
            if (version > 0) {
                // The version only signals a change; the data is read from the manager at handling
                // time, so it reflects the manager's state then rather than a state tied to that
                // number.
                val info = LiveMetaManager.obtainManager().snapshotMeta()
                layerBox.applyLiveMeta(info)
            }
        }
    }

    init {
        startCollecting()
    }

    private fun startCollecting() {
        scope.launch {
            // collect handles emissions one after another in this single coroutine, so two
            // applyLiveMeta calls never run at the same time.
            LiveMetaManager.obtainManager().previewVersionFlow.collect(MetaFlowCollector(this@LiveMediaLayerBox))
        }
    }

    private fun buildBackgroundLayer(info: LiveMetaInfo) {
        val layer = LiveLayerMeta("LayerBg", "LayerBg", false,
            10,
            info.srcBgMeta.currentWidth,
            info.srcBgMeta.currentHeight,
            info.srcBgMeta.currentX,
            info.srcBgMeta.currentY,
            info.dstWidth,
            info.dstHeight
        )
        layer.srcMediaBgAlpha = info.srcBgMeta.playAlpha
        layer.currentMediaBgMediaId = info.srcBgMeta.currentMediaId
        layer.currentMediaBgVersion = info.srcBgMeta.currentVersion
        for (item in info.srcBgMeta.mediaList) {
            // Type checks run in order and use substring matching on the extension, so png gives
            // image_png, jpeg matches none and stays image_image, and an upper-case PNG also stays
            // image_image.
            val ext = FileUtil.extName(item.filePath)
            var type = "image_image"
            if (ext.contains("gif")) type = "image_gif"
            if (ext.contains("jpg")) type = "image_jpg"
            if (ext.contains("png")) type = "image_png"
            layer.srcMediaBgList.add(
                LiveMediaMeta(
                    item.id,
                    type,
                    item.filePath
                )
            )
        }
        // The background renders only when at least one media item is listed; an empty list turns
        // it off even if a current media id is set.
        if (info.srcBgMeta.mediaList.size > 0) {
            layer.layerShouldRender = true
        } else {
            layer.layerShouldRender = false
        }
        backgroundLayer.setLayerMeta(layer)
    }

    /**
     * Same pattern as the background layer, plus play order, duration and interval copied through
     * unchanged.
     */
    private fun buildImageLayer(info: LiveMetaInfo) {
        val layer = LiveLayerMeta("LayerImage", "LayerImage", false,
            15,
            info.srcImageMeta.currentWidth,
            info.srcImageMeta.currentHeight,
            info.srcImageMeta.currentX,
            info.srcImageMeta.currentY,
            info.dstWidth,
            info.dstHeight
        )
        layer.srcMediaImageAlpha = info.srcImageMeta.playAlpha
        layer.srcMediaImagePlayOrder = info.srcImageMeta.playOrder
        layer.srcMediaImagePlayDuration = info.srcImageMeta.playDuration
        layer.srcMediaImagePlayInterval = info.srcImageMeta.playInterval
        layer.currentMediaImageMediaId = info.srcImageMeta.currentMediaId
        layer.currentMediaImageVersion = info.srcImageMeta.currentVersion
        for (item in info.srcImageMeta.mediaList) {
            val ext = FileUtil.extName(item.filePath)
            var type = "image_image"
            if (ext.contains("gif")) type = "image_gif"
            if (ext.contains("jpg")) type = "image_jpg"
            if (ext.contains("png")) type = "image_png"
            layer.srcMediaImageList.add(
                LiveMediaMeta(
                    item.id,
                    type,
                    item.filePath
                )
            )
        }
        if (info.srcImageMeta.mediaList.size > 0) {
            layer.layerShouldRender = true
        } else {
            layer.layerShouldRender = false
        }
        imageLayer.setLayerMeta(layer)
    }

    private fun buildVideoLayer(info: LiveMetaInfo) {
        // Amplitudes arrive as percentages and are scaled to 0–1 with one decimal place, rounding
        // half up: 25 becomes 0.25 and then 0.3, and 37 becomes 0.37 and then 0.4.
        val interfereAmplitude = BigDecimal(info.srcFilterMeta.interfereAmplitude / 100.0)
            .setScale(1, RoundingMode.HALF_UP)
            .toFloat()
        val effectAmplitude = BigDecimal(info.srcFilterMeta.effectAmplitude / 100.0)
            .setScale(1, RoundingMode.HALF_UP)
            .toFloat()
        val filter = LayerRenderFilter(
            info.srcFilterMeta.interfereList,
            interfereAmplitude,
            info.srcFilterMeta.effectList,
            effectAmplitude
        )
        val layer = LiveLayerMeta("LayerVideo", "LayerVideo", false,
            11,
            info.srcVideoMeta.currentWidth,
            info.srcVideoMeta.currentHeight,
            info.srcVideoMeta.currentX,
            info.srcVideoMeta.currentY,
            info.dstWidth,
            info.dstHeight
        )
        layer.srcMediaVideoVolume = info.srcVideoMeta.playVolume
        layer.srcMediaVideoPlayOrder = info.srcVideoMeta.playOrder
        layer.srcMediaVideoFilter = filter
        layer.currentMediaVideoMediaId = info.srcVideoMeta.currentMediaId
        layer.currentMediaVideoVersion = info.srcVideoMeta.currentVersion
        for (item in info.srcVideoMeta.mediaList) {
            // Every video entry is tagged "video" whatever its file extension.
            layer.srcMediaVideoList.add(
                LiveMediaMeta(
                    item.id,
                    "video",
                    item.filePath
                )
            )
        }
        if (info.srcVideoMeta.mediaList.size > 0) {
            layer.layerShouldRender = true
        } else {
            layer.layerShouldRender = false
        }
        videoLayer.setLayerMeta(layer)
    }

    private fun buildCameraLayer(info: LiveMetaInfo) {
        val layer = LiveLayerMeta("LayerCamera", "LayerCamera", false,
            12,
            info.srcDeviceMeta.currentCameraWidth,
            info.srcDeviceMeta.currentCameraHeight,
            info.srcDeviceMeta.currentCameraX,
            info.srcDeviceMeta.currentCameraY,
            info.dstWidth,
            info.dstHeight)
        layer.currentMediaDeviceVersion = info.srcDeviceMeta.currentVersion
        // 图层几乎完全移出画面时，坐标归零
        if (layer.layerWidth + layer.layerX < 100) layer.layerX = 0
        // The same test on the vertical axis, for example height 60 at y -50 gives 10, so y
        // becomes 0.
        if (layer.layerHeight + layer.layerY < 100) layer.layerY = 0
        layer.srcMediaDeviceCameraVolume = info.srcDeviceMeta.cameraVolume
        layer.srcMediaDeviceCameraAlpha = info.srcDeviceMeta.cameraAlpha
        layer.srcMediaDeviceCameraGreenSimilarity = info.srcDeviceMeta.cameraGreenSimilarity
        layer.srcMediaDeviceCameraConnectUrl = info.srcDeviceMeta.cameraConnectUrl
        layer.srcMediaDeviceCameraConnectStatus = info.srcDeviceMeta.cameraConnectStatus
        layer.srcMediaDeviceCamera = LiveMediaMeta()
        // Takes the first camera entry whose text does not contain "none"; an empty list, or one
        // where every entry contains it, gives null and the layer stays off.
        val camera = info.srcDeviceMeta.cameraList.firstOrNull { !it.contains("none") }
        if (camera == null || camera.isEmpty()) {
            layer.layerShouldRender = false
        } else {
            // Starts as not rendering so that a network camera without a usable connection stays
            // off and keeps the empty media set above.
            layer.layerShouldRender = false
            if (camera == "1111"){ // 网络摄像头
                // The network camera renders only when a connect URL is present and the connect
                // status equals 2; the URL becomes the media source.
                if (layer.srcMediaDeviceCameraConnectUrl.isNotEmpty() && layer.srcMediaDeviceCameraConnectStatus == 2){
                    layer.layerShouldRender = true
                    layer.srcMediaDeviceCamera = LiveMediaMeta(camera, "NetCamera", layer.srcMediaDeviceCameraConnectUrl)
                }
            }else { // 本机摄像头
                // Any other camera id is used as both the media id and the source.
                layer.layerShouldRender = true
                layer.srcMediaDeviceCamera = LiveMediaMeta(camera, "LocalCamera", camera)
            }
        }
        cameraLayer.setLayerMeta(layer)
    }

    /**
     * The audio layer has zero size and position and never sets layerShouldRender; it flattens
     * every group's itemList into one list, keeping group order and item order.
     */
    private fun buildAudioLayer(info: LiveMetaInfo) {
        val layer = LiveLayerMeta("LayerAudio", "LayerAudio", false,
            10,
            0,
            0,
            0,
            0,
            info.dstWidth,
            info.dstHeight
        )
        layer.srcMediaAudioPlaySourceType = info.srcAudioMeta.playSourceType
        layer.srcMediaAudioPlaySourceUrl = info.srcAudioMeta.playSouraceUrl
        layer.srcMediaAudioPlaySourceStatus = info.srcAudioMeta.playSourceStatus
        layer.srcMediaAudioPlayOrder = info.srcAudioMeta.playOrder
        layer.srcMediaAudioPlayMode = info.srcAudioMeta.playMode
        layer.srcMediaAudioPlayInterval = info.srcAudioMeta.playInterval
        layer.srcMediaAudioVolume = info.srcAudioMeta.playVolume
        layer.currentMediaAudioMediaId = info.srcAudioMeta.currentMediaId
        layer.currentMediaAudioVersion = info.srcAudioMeta.currentVersion
        for (item in info.srcAudioMeta.mediaList) {
            for (file in item.itemList) {
                layer.srcMediaAudioList.add(
                    LiveMediaMeta(
                        file.id,
                        "audio",
                        file.filePath
                    )
                )
            }
        }
        audioLayer.setLayerMeta(layer)
    }

    /**
     * Each layer is built before it is added, and the audio layer is built but not listed.
     * Everything sits in one try, so a throw in any step is logged and skips all later steps. For
     * example, if buildVideoLayer throws, the camera, audio and image layers keep their old
     * metadata, layersFlow is not updated and sound devices are not touched. The background keeps
     * its new metadata.
     */
    private fun applyLiveMeta(info: LiveMetaInfo) {
        try {
            logger.info("LiveMediaLayerBox applyLiveMeta: $info")
            val layers = mutableListOf<Any>()

            buildBackgroundLayer(info)
            layers.add(backgroundLayer)

            buildVideoLayer(info)
            layers.add(videoLayer)

            buildCameraLayer(info)
            layers.add(cameraLayer)

            buildAudioLayer(info)

            buildImageLayer(info)
            layers.add(imageLayer)

            // The list always holds the same four objects in the same order, so after the first
            // call it equals the previous value and StateFlow does not re-emit; later changes
            // reach renderers only through each layer's own metadata.
            layersFlow.value = layers.toList()

            LayerComposer.getInstance().updateMeta(info)

            // Builds a change key from the sound-device settings, e.g. microphones a and b,
            // speaker c, volumes 80 and 60 and mode m give a|b/c/80/60/m.
            val hashStr = java.lang.String.format(
                Locale.ROOT,
                "%s/%s/%d/%d/%s",
                CharSequenceUtil.join("|", info.srcDeviceMeta.microphoneList),
                CharSequenceUtil.join("|", info.srcDeviceMeta.speakerList),
                info.srcDeviceMeta.microphoneVolume,
                info.srcDeviceMeta.speakerVolume,
                info.srcDeviceMeta.soundMixMode
            )
            val hash = SecureUtil.md5(hashStr)
            if (lastHash != hash) {
                // 音频设备配置变化时才重新应用
                lastHash = hash
                // Runs on the first snapshot and after that only when one of the five sound-device
                // values changes, so layout-only updates do not reconfigure audio devices.
                MainApp.liveService().updateSoundDevices(
                    info.srcDeviceMeta.microphoneList,
                    info.srcDeviceMeta.speakerList,
                    info.srcDeviceMeta.microphoneVolume,
                    info.srcDeviceMeta.speakerVolume,
                    info.srcDeviceMeta.soundMixMode
                )
            }
        } catch (e: Exception) {
            logger.error(e.message, e)
        }
    }

    /**
     * Returns the video layer's player state directly, so callers read playback progress from the
     * layer itself.
     */
    fun getPlayerHandle(): PlaybackProgress {
        return videoLayer.playerState
    }

    /**
     * Forwards the position to the video layer unchanged; only video playback is moved.
     */
    fun seekTo(position: Long) {
        videoLayer.setPlayPosition(position)
    }

    companion object {

        /**
         * Volatile so a thread that skips the lock still sees a fully published instance.
         */
        @Volatile private var instance: LiveMediaLayerBox? = null

        /**
         * Double-checked locking creates at most one box; the context is used only by the call
         * that creates it, and later calls ignore their argument.
         */
        fun obtain(context: Context): LiveMediaLayerBox {
            return instance ?: synchronized(this) {
                instance ?: LiveMediaLayerBox(context).also { instance = it }
            }
        }
    }
}
