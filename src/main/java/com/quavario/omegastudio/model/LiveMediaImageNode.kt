/*
 * Image entry holding an id, a Uri and a currentId string.
 */
package com.quavario.omegastudio.model

import android.net.Uri

data class LiveMediaImageNode(
    val id          : String,
    val path        : Uri,
    val currentId   : String
)
