package com.quavario.omegastudio.model

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import resources.IconIds

val liveDeviceSoundMixModeOptions: List<LiveButtonOption>
    @Composable
    get() {
        return listOf(
            LiveButtonOption(
                value = "11",
                label = "输入输出混音",
                icon = ImageVector.vectorResource(id = IconIds.soundMix)
            ),
            LiveButtonOption(
                value = "10",
                label = "音频输出混音",
                icon = ImageVector.vectorResource(id = IconIds.soundMix)
            ),
            LiveButtonOption(
                value = "01",
                label = "音频输入混音",
                icon = ImageVector.vectorResource(id = IconIds.soundMix)
            ),
            LiveButtonOption(
                value = "00",
                label = "输入输出静音",
                icon = ImageVector.vectorResource(id = IconIds.soundMix)
            )
        )
    }

/**
 * These have no icons, so they are plain values that can be read outside a composition.
 */
private val LiveTaskAudioModeOptions = listOf(
    LiveButtonOption(
        value = "overlay",
        label = "模式一",
        description = "模式一: 允许在主播说话时叠加音频",
    ),
    LiveButtonOption(
        value = "cutin",
        label = "模式二",
        description = "模式二: 播放音频时自动降低主播音量",
    )
)

val liveTaskAudioModeOptions get() = LiveTaskAudioModeOptions

val liveTaskAudioOrderOptions: List<LiveButtonOption>
    @Composable
    get() {
        return listOf(
            LiveButtonOption(
                value = "loop",
                label = "循环播放",
                icon = ImageVector.vectorResource(id = IconIds.loopPlay)
            ),
            LiveButtonOption(
                value = "sequential",
                label = "顺序播放",
                icon = ImageVector.vectorResource(id = IconIds.sequentialPlay)
            ),
            LiveButtonOption(
                value = "random",
                label = "随机播放",
                icon = ImageVector.vectorResource(id = IconIds.randomPlay)
            )
        )
    }


/**
 * Each value is "min-max" in seconds and matches its label, e.g. "90-120" is 1分30秒 to 2分钟.
 */
private val LiveTaskTimeSplitOptions: List<LiveButtonOption> = listOf(
    LiveButtonOption(value = "10-30", label = "10秒 - 30秒"),
    LiveButtonOption(value = "30-60", label = "30秒 - 1分钟"),
    LiveButtonOption(value = "60-90", label = "1分钟 - 1分30秒"),
    LiveButtonOption(value = "90-120", label = "1分30秒 - 2分钟"),
    LiveButtonOption(value = "120-150", label = "2分钟 - 2分30秒"),
)
val liveTaskTimeSplitOptions get() = LiveTaskTimeSplitOptions

/**
 * These ranges run wider than the split options, up to "600-1800", which is 10 to 30 minutes.
 */
private val LiveTaskTimeDurationOptions: List<LiveButtonOption> = listOf(
    LiveButtonOption(value = "10-30", label = "10秒 - 30秒"),
    LiveButtonOption(value = "30-60", label = "30秒 - 1分钟"),
    LiveButtonOption(value = "60-180", label = "1分钟 - 3分钟"),
    LiveButtonOption(value = "180-600", label = "3分钟 - 10分钟"),
    LiveButtonOption(value = "600-1800", label = "10分钟 - 30分钟"),
)
val liveTaskTimeDurationOptions get() = LiveTaskTimeDurationOptions


val liveTaskImageOrderOptions: List<LiveButtonOption>
    @Composable
    get() {
        return listOf(
            LiveButtonOption(
                value = "loop",
                label = "循环播放",
                icon = ImageVector.vectorResource(id = IconIds.loopPlay)
            ),
            LiveButtonOption(
                value = "sequential",
                label = "顺序播放",
                icon = ImageVector.vectorResource(id = IconIds.sequentialPlay)
            ),
            LiveButtonOption(
                value = "random",
                label = "随机播放",
                icon = ImageVector.vectorResource(id = IconIds.randomPlay)
            )
        )
    }

/**
 * Unlike the audio and image lists, this one has no "loop" option.
 */
val liveTaskVideoOrderOptions: List<LiveButtonOption>
    @Composable
    get() {
        return listOf(
            LiveButtonOption(
                value = "sequential",
                label = "顺序播放",
                icon = ImageVector.vectorResource(id = IconIds.sequentialPlay)
            ),
            LiveButtonOption(
                value = "random",
                label = "随机播放",
                icon = ImageVector.vectorResource(id = IconIds.randomPlay)
            )
        )
    }
