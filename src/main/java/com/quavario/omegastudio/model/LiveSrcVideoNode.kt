/*
 * Holds metadata for one source video file: path, byte size, duration, frame size and frame rate.
 */
package com.quavario.omegastudio.model

data class LiveSrcVideoNode(
    var id: String = "",
    var name: String = "",
    var filePath: String = "",
    var fileSize: Long = 0,
    var mediaDuration: Long = 0,
    var mediaVideoWidth: Int = 0,
    var mediaVideoHeight: Int = 0,
    var mediaVideoFps: Float = 0.0f,
)
