/*
 * Describes one button option by id, title, description and icon; every field has a default, so
 * any can be omitted.
 */
package com.quavario.omegastudio.model

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.ui.graphics.vector.ImageVector

data class LiveButtonOption(
    val id           : String          = "",
    val title        : String          = "",
    val description  : String          = "",
    val icon         : ImageVector     = Icons.Default.Info
)
