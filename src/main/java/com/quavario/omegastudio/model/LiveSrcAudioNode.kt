/*
 * Describes one audio file: id, name, path, size and duration, all mutable.
 */
package com.quavario.omegastudio.model

data class LiveSrcAudioNode(
    var id: String = "",
    var name: String = "",
    var filePath: String = "",
    var fileSize: Long = 0,
    var mediaDuration: Long = 0
)
