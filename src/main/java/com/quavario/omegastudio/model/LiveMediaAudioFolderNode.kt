/*
 * An audio folder entry: id, title, folder Uri and its files' Uris.
 */
package com.quavario.omegastudio.model

import android.net.Uri

data class LiveMediaAudioFolderNode(
    val id          : String,
    val title       : String,
    val path        : Uri,
    val fileList    : List<Uri>
)
