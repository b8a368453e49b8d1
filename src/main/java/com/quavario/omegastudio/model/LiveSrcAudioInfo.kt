/*
 * Holds audio playback settings and a mutable list of folder nodes, with every field defaulted.
 */
package com.quavario.omegastudio.model

/**
 * Data-class copy is shallow, so a copy shares the same mediaList instance.
 */
data class LiveSrcAudioInfo(
    val mediaList: MutableList<LiveSrcAudioFolderNode> = mutableListOf(),
    var playSourceType: String = "local",
    var playSouraceUrl: String = "",
    var playSourceStatus: Int = 0,
    var playOrder: String = "loop",
    var playVolume: Int = 100,
    var playMode: String = "overlay",
    var playInterval: String = "10-30",
    var currentMediaId: String = "",
    var currentVersion: Long = 0
)
