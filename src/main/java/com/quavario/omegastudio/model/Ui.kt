/*
 * Supplies the fixed option lists that live-session pickers show for sound mixing, audio mode,
 * play order and time ranges. Lists that carry icons are @Composable getters, because
 * ImageVector.vectorResource needs a composition, so each read builds a new list. Lists without
 * icons are built once as private top-level values, and plain getters return that same instance.
 */
package com.quavario.omegastudio.model

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import com.quavario.omegastudio.R

val liveDeviceSoundMixModeOptions: List<LiveButtonOption>
    /**
     * Reading this outside a composition is not allowed, because vectorResource resolves the
     * drawable through the current composition.
     */
    @Composable
    get() {
        // All four entries share the sound_mix icon, so only their id and title tell them apart.
        return listOf(
            LiveButtonOption(
                id = "11",
                title = "输入输出混音",
                icon = ImageVector.vectorResource(id = R.drawable.sound_mix)
            ),
            LiveButtonOption(
                id = "10",
                title = "音频输出混音",
                icon = ImageVector.vectorResource(id = R.drawable.sound_mix)
            ),
            LiveButtonOption(
                id = "01",
                title = "音频输入混音",
                icon = ImageVector.vectorResource(id = R.drawable.sound_mix)
            ),
            LiveButtonOption(
                id = "00",
                title = "输入输出静音",
                icon = ImageVector.vectorResource(id = R.drawable.sound_mix)
            )
        )
    }

/**
 * Built once when the file loads and has no icons, so it needs no composition; each entry also
 * sets a description besides id and title.
 */
private val LiveTaskAudioModeOptions = listOf(
    LiveButtonOption(
        id = "overlay",
        title = "模式一",
        description = "模式一: 允许在主播说话时叠加音频",
    ),
    LiveButtonOption(
        id = "cutin",
        title = "模式二",
        description = "模式二: 播放音频时自动降低主播音量",
    )
)

/**
 * Returns the same list instance on every read, unlike the composable lists.
 */
val liveTaskAudioModeOptions get() = LiveTaskAudioModeOptions

val liveTaskAudioOrderOptions: List<LiveButtonOption>
    @Composable
    get() {
        // Same three ids and icons as liveTaskImageOrderOptions, but each getter builds its own
        // list.
        return listOf(
            LiveButtonOption(
                id = "loop",
                title = "循环播放",
                icon = ImageVector.vectorResource(id = R.drawable.loop_play)
            ),
            LiveButtonOption(
                id = "sequential",
                title = "顺序播放",
                icon = ImageVector.vectorResource(id = R.drawable.sequential_play)
            ),
            LiveButtonOption(
                id = "random",
                title = "随机播放",
                icon = ImageVector.vectorResource(id = R.drawable.random_play)
            )
        )
    }


/**
 * Each id gives the range bounds in seconds as start-end, matching its title, so "90-120" means
 * 1分30秒 to 2分钟. The ranges are contiguous, each starting where the previous one ends.
 */
private val LiveTaskTimeSplitOptions: List<LiveButtonOption> = listOf(
    LiveButtonOption(id = "10-30", title = "10秒 - 30秒"),
    LiveButtonOption(id = "30-60", title = "30秒 - 1分钟"),
    LiveButtonOption(id = "60-90", title = "1分钟 - 1分30秒"),
    LiveButtonOption(id = "90-120", title = "1分30秒 - 2分钟"),
    LiveButtonOption(id = "120-150", title = "2分钟 - 2分30秒"),
)
val liveTaskTimeSplitOptions get() = LiveTaskTimeSplitOptions

/**
 * Uses the same id format as the split options, and the first two entries are the same; after that
 * the ranges widen up to "600-1800", which is 10 to 30 minutes.
 */
private val LiveTaskTimeDurationOptions: List<LiveButtonOption> = listOf(
    LiveButtonOption(id = "10-30", title = "10秒 - 30秒"),
    LiveButtonOption(id = "30-60", title = "30秒 - 1分钟"),
    LiveButtonOption(id = "60-180", title = "1分钟 - 3分钟"),
    LiveButtonOption(id = "180-600", title = "3分钟 - 10分钟"),
    LiveButtonOption(id = "600-1800", title = "10分钟 - 30分钟"),
)
val liveTaskTimeDurationOptions get() = LiveTaskTimeDurationOptions


val liveTaskImageOrderOptions: List<LiveButtonOption>
    @Composable
    get() {
        return listOf(
            LiveButtonOption(
                id = "loop",
                title = "循环播放",
                icon = ImageVector.vectorResource(id = R.drawable.loop_play)
            ),
            LiveButtonOption(
                id = "sequential",
                title = "顺序播放",
                icon = ImageVector.vectorResource(id = R.drawable.sequential_play)
            ),
            LiveButtonOption(
                id = "random",
                title = "随机播放",
                icon = ImageVector.vectorResource(id = R.drawable.random_play)
            )
        )
    }

val liveTaskVideoOrderOptions: List<LiveButtonOption>
    @Composable
    get() {
        // Offers only sequential and random; loop, which the audio and image order lists include,
        // is absent here.
        return listOf(
            LiveButtonOption(
                id = "sequential",
                title = "顺序播放",
                icon = ImageVector.vectorResource(id = R.drawable.sequential_play)
            ),
            LiveButtonOption(
                id = "random",
                title = "随机播放",
                icon = ImageVector.vectorResource(id = R.drawable.random_play)
            )
        )
    }
