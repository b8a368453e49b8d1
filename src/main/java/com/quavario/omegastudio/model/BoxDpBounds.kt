/*
 * Mutable box position and size in Dp; fields can change after creation.
 */
package com.quavario.omegastudio.model

import androidx.compose.ui.unit.Dp

data class BoxDpBounds (
    var x   : Dp,
    var y   : Dp,
    var w   : Dp,
    var h   : Dp,
)
