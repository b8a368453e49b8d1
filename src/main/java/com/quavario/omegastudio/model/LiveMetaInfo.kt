/*
 * Mutable data holder for one live session: output size and frame rate, six source metadata groups
 * and two version counters that start at zero.
 */
package com.quavario.omegastudio.model

/**
 * Defaults give a portrait 1080 by 1920 target at 30 fps; id, size, rate and versions are var, so
 * changing them in place changes equals and hashCode.
 */
data class LiveMetaInfo(
    var id : String = "",
    var dstWidth : Int = 1080,
    var dstHeight: Int = 1920,
    var dstFps   : Float = 30.0f,
    val srcVideoMeta: LiveSrcVideoInfo  = LiveSrcVideoInfo(),
    val srcAudioMeta: LiveSrcAudioInfo  = LiveSrcAudioInfo(),
    val srcImageMeta: LiveSrcImageInfo  = LiveSrcImageInfo(),
    val srcBgMeta   : LiveSrcBgInfo     = LiveSrcBgInfo(),
    val srcDeviceMeta : LiveSrcDeviceInfo = LiveSrcDeviceInfo(),
    val srcFilterMeta : LiveSrcFilterInfo = LiveSrcFilterInfo(),
    var dataPreviewVersion : Long = 0L,
    var dataRenderVersion   : Long = 0L,
)
