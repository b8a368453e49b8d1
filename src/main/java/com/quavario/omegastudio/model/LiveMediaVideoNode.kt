/*
 * Video entry with id, Uri, currentId and a millisecond duration, turned into clock text on each
 * read.
 */
package com.quavario.omegastudio.model

import android.net.Uri
import java.util.Locale

data class LiveMediaVideoNode(
    val id          : String,
    val durationMs  : Long,
    val path        : Uri,
    val currentId   : String,
) {
    val durationStr : String get() {
        // 计算时间部分
        val totalSeconds = durationMs / 1000
        // totalSeconds drops partial seconds, so 61999 ms counts as 61 s and shows 01:01.
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60

        // The hours field appears only when nonzero, so 3725000 ms gives 01:02:05.
        return if (hours > 0) {
            // 时分秒格式 00:00:00
            String.format(Locale.CHINA, "%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            // 分秒格式 00:00
            String.format(Locale.CHINA, "%02d:%02d", minutes, seconds)
        }
    }
}
