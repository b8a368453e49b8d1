/*
 * Mutable record of a named folder path and the audio nodes it holds.
 */
package com.quavario.omegastudio.model

/**
 * Each instance gets its own empty default list.
 */
data class LiveSrcAudioFolderNode(
    var id : String = "",
    var name : String   = "",
    var filePath : String   = "",
    var itemList : List<LiveSrcAudioNode> = ArrayList(),
)
