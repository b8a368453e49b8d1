package app.live2

import com.google.gson.Gson
import cn.hutool.crypto.SecureUtil
import render.LayerRenderFilter

/**
 * 图层配置
 */
data class LiveLayerMeta(
    var layerId: String = "",
    var layerType: String = "",
    var layerShouldRender: Boolean = true,
    var layerIndex: Int = 0,           // 图层的 z-index
    var layerWidth: Int = 0,
    var layerHeight: Int = 0,
    var layerX: Int = 0,
    var layerY: Int = 0,
    var dstStageWidth: Int = 1080,
    var dstStageHeigh: Int = 1920,
    // 视频配置
    var srcMediaVideoList: MutableList<LiveMediaMeta> = ArrayList(),
    var srcMediaVideoVolume: Int = 100,
    var srcMediaVideoPlayOrder: String = "sequential",
    var srcMediaVideoFilter: LayerRenderFilter = LayerRenderFilter(),
    // 当前视频播放的 mediaId
    var currentMediaVideoMediaId: String = "",
    // 视频版本号
    var currentMediaVideoVersion: Long = 0L,
    // 音频配置
    var srcMediaAudioList: MutableList<LiveMediaMeta> = ArrayList(),
    var srcMediaAudioVolume: Int = 100,
    var srcMediaAudioPlaySourceType: String = "local",  // 播放源类型
    var srcMediaAudioPlaySourceUrl: String = "",
    var srcMediaAudioPlaySourceStatus: Int = 0,
    var srcMediaAudioPlayOrder: String = "loop",
    var srcMediaAudioPlayMode: String = "overlay",
    var srcMediaAudioPlayInterval: String = "10-30",    // 播放间隔，格式为 "最小-最大"
    // 当前音频播放的 mediaId
    var currentMediaAudioMediaId: String = "",
    // 音频版本号
    var currentMediaAudioVersion: Long = 0L,
    // 图片配置
    var srcMediaImageList: MutableList<LiveMediaMeta> = ArrayList(),
    var srcMediaImageAlpha: Int = 100,
    var srcMediaImagePlayOrder: String = "loop",
    var srcMediaImagePlayDuration: String = "10-30",
    var srcMediaImagePlayInterval: String = "10-30",
    // 当前图片播放的 mediaId
    var currentMediaImageMediaId: String = "",
    // 图片版本号
    var currentMediaImageVersion: Long = 0L,
    // 背景图片配置
    var srcMediaBgList: MutableList<LiveMediaMeta> = ArrayList(),
    var srcMediaBgAlpha: Int = 100,
    // 当前背景图片播放的 mediaId
    var currentMediaBgMediaId: String = "",
    // 背景图版本号
    var currentMediaBgVersion: Long = 0L,
    // 视频设备
    var srcMediaDeviceCamera: LiveMediaMeta = LiveMediaMeta(),
    var srcMediaDeviceCameraConnectUrl: String = "",
    var srcMediaDeviceCameraConnectStatus: Int = 0,
    var srcMediaDeviceCameraVolume: Int = 100,
    var srcMediaDeviceCameraAlpha: Int = 100,
    var srcMediaDeviceCameraGreenSimilarity: Int = 0,
    // 设备版本号
    var currentMediaDeviceVersion: Long = 0L,
    // 音频设备
    var srcMediaDeviceMicrophone: LiveMediaMeta = LiveMediaMeta(),
    var srcMediaDeviceMicrophoneVolume: Int = 100
) {
    /**
     * 计算图层数据指纹，用于判断是否需要重新渲染
     */
    fun getContentMd5(): String {
        // Any field change alters the hash, including volumes, the current mediaIds and the
        // version counters, so bumping a version is enough to change the fingerprint. Property
        // names are part of the JSON, so renaming a property changes every fingerprint even when
        // no values change. The media lists hold LiveMediaMeta, so each entry's fields count too.
        return SecureUtil.md5(Gson().toJson(this))
    }
}
