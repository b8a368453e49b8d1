/*
 * Pairs a page title and icon with a composable lambda that draws the page content.
 */
package com.quavario.omegastudio.model

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * No field has a default, so each must be supplied.
 */
data class LiveSettingPageNode(
    val title : String,
    val icon  : ImageVector,
    val content :  (@Composable () -> Unit)
)
