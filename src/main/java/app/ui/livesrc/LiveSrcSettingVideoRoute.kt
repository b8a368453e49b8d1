/*
 * Builds a video-source settings screen around a PlaylistViewModel: a progress bar with seeking,
 * an add tile that opens a media picker, a horizontal strip of imported videos, and a row holding
 * a play-order chooser and a volume control. Each composable reads view-model state during
 * composition (progress, mediaNodes, playOrder, volume) and sends user actions back through
 * view-model calls such as seekTo, setCurrentMedia, removeMedia, importFiles, setPlayOrder and
 * setVolume. One remembered Boolean, set by openFilePicker and cleared by onFilePicked, decides
 * whether the picker is composed. Polling starts when VideoPlayer enters composition, and
 * loadState runs again each time lastUpdateTime changes.
 */
package app.ui.livesrc

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.rememberAsyncImagePainter

import app.theme.AppColors
import app.viewmodel.PlaylistViewModel

import com.quavario.omegastudio.model.LiveButtonOption
import com.quavario.omegastudio.R
import com.quavario.omegastudio.model.liveTaskVideoOrderOptions

/**
 * Shows a 60dp bar: current position on the left, the seek slider in the middle and the total
 * duration on the right, all taken from viewModel.progress.
 */
@Composable
fun VideoPlayer(
    viewModel: PlaylistViewModel
) {
    // Keyed on Unit, so startPolling runs once each time VideoPlayer enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        viewModel.startPolling()
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Reading the state through the delegate inside the Row subscribes this scope, so each
            // progress update recomposes both texts and the slider together.
            val progress by viewModel.progress

            // Both time labels are limited to one line and ellipsized, while the slider takes all
            // the width left between them through weight(1f).
            Text(
                progress.formatCurrentPosition(),
                color = Color.White,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.width(10.dp))
            // The slider keeps no local value: it shows progress.progress() in 0..1, and each
            // drag value goes straight to seekTo, so the thumb moves only as progress changes.
            Slider(
                progress.progress(),
                onValueChange  = { onProgressChanged(viewModel, it) },
                modifier = Modifier.weight(1f),
                valueRange = 0f .. 1f,
                colors = SliderDefaults.colors(
                    thumbColor = Color.White,
                    activeTrackColor = AppColors.grey
                )
            )
            Spacer(Modifier.width(10.dp))
            Text(
                progress.formatTotalDuration(),
                color = Color.White,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Passes the slider fraction on unchanged. Dragging to the middle of the track sends 0.5f to
 * seekTo, and turning that fraction into a position is left to seekTo.
 */
fun onProgressChanged(viewModel: PlaylistViewModel, f: Float) {
    viewModel.seekTo(f)
}

/**
 * Assembles the whole screen in one column: the player bar on top, the add tile beside the media
 * strip, and the option row pushed to the bottom.
 */
@Composable
fun LiveSrcSettingVideoRoute(
    viewModel: PlaylistViewModel = viewModel(),
) {
    val order = liveTaskVideoOrderOptions

    // Keyed on the timestamp value, so loadState runs on first composition and again whenever the
    // view model changes lastUpdateTime. A key change cancels a loadState coroutine that is still
    // running and starts a new one.
    LaunchedEffect(viewModel.lastUpdateTime.longValue) {
        viewModel.loadState()
    }

    // File picker, opened by the add button below
    val expand = remember { mutableStateOf(false) }
    // The picker is only composed while expand is true; openFilePicker sets it and onFilePicked
    // clears it, which removes the picker again.
    if(expand.value) {
        // Asks the picker for mediaType 10 with single selection. Whatever it returns goes to
        // onFilePicked, which also closes it.
        LiveSrcRepoRoute(
            mediaType = 10,
            multiSelect = false,
            onResult = { action, resultData -> onFilePicked(expand, viewModel, action, resultData) }
        )
    }

    Column(verticalArrangement = Arrangement.SpaceBetween,  horizontalAlignment = Alignment.Start) {
        VideoPlayer(viewModel)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The 100dp add tile. A click only sets expand, and the picker appears on the next
                // recomposition.
                Box(
                    modifier = Modifier
                        .size(100.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(AppColors.purpleMid)
                        .clickable(onClick  = { openFilePicker(expand) }),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        ImageVector.vectorResource(R.drawable.ic_add),
                        contentDescription = null,
                        modifier = Modifier.size(50.dp),
                        tint = Color.White
                    )
                }
                Spacer(Modifier.width(12.dp))
                // The media strip fills the width that remains after the 100dp tile and the 12dp
                // spacer.
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    buildVideoRow(viewModel)
                }
            }
        }
        // The weighted spacer takes the leftover height, which pushes the option row to the bottom
        // when the column has a bounded height.
        Spacer(modifier = Modifier.weight(1f))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp),
            contentAlignment = Alignment.TopStart
        ) {
            LazyRow(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Center
            ) {
                buildOptionRow(order, viewModel)
            }
        }
    }
}

/**
 * Setting this to true composes the file picker in LiveSrcSettingVideoRoute.
 */
fun openFilePicker(state: MutableState<Boolean>) {
    state.value = true
}

/**
 * Emits one 100dp tile per entry of mediaNodes. No key is given to items, so tiles are identified
 * by list position, and removing a node shifts the composition state of every later tile.
 */
fun LazyListScope.buildVideoRow(
    viewModel: PlaylistViewModel,
) {
    items(viewModel.mediaNodes) { node ->
        Box(
            modifier = Modifier
                .size(100.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Color.Black)
                .border(
                    width = 2.dp,
                    color =
                         if(node.id == node.currentId) AppColors.grey
                         else Color.DarkGray,
                    shape = RoundedCornerShape(8.dp)
                ),
            contentAlignment = Alignment.TopStart
        )
        {
            // Coil loads the thumbnail asynchronously from node.path. A tap on the image selects
            // that node through setCurrentMedia, and the border then follows node.currentId.
            Image(
                painter = rememberAsyncImagePainter(node.path),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clickable {
                        viewModel.setCurrentMedia(node.id)
                    },
                contentScale = ContentScale.Fit
            )
            // The duration label is 90dp wide inside the 100dp tile, so it leaves a 5dp margin on
            // each side over a 70% opaque black strip.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .width(90.dp)
                    .height(30.dp)
                    .background(Color.Black.copy(alpha = 0.7f))
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = node.durationStr,
                    color = Color.White,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The 20dp delete badge is declared after the image, so it is drawn above it. Its 8dp
            // top-end corner matches the tile border's radius.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(20.dp)
                    .background(
                        Color.Black.copy(alpha = 0.6f),
                        shape = RoundedCornerShape(
                            topEnd = 8.dp,
                            bottomStart = 4.dp
                        )
                    )
                    .clickable {
                        viewModel.removeMedia(node.id)
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = ImageVector.vectorResource(R.drawable.ic_delete),
                    contentDescription = null,
                    modifier = Modifier.size(10.dp),
                    tint = Color.White
                )
            }
        }
    }
}

/**
 * Closes the picker before anything else, so a cancel or an empty selection also removes it. The
 * action code is ignored, and importFiles is called only when at least one path came back.
 */
fun onFilePicked(
    state: MutableState<Boolean>,
    viewModel: PlaylistViewModel,
    action: Int,
    resultData: List<String>,
) {
    state.value = false
    if(resultData.isNotEmpty()) {
        viewModel.importFiles(resultData)
    }
}

/**
 * Adds two fixed 80x100dp items: the play-order chooser and the volume control.
 */
fun LazyListScope.buildOptionRow(
    options: List<LiveButtonOption>,
    viewModel: PlaylistViewModel,
) {
    item {
        // The chooser shows the id held in viewModel.playOrder. A selection writes that state
        // first, so the chooser redraws with the new choice at once, and then passes the same id
        // to setPlayOrder.
        singleChoiceButton(
            title = "播放顺序",
            buttonOptions = options,
            selectedOptionId = viewModel.playOrder.value,
            onOptionSelected = {
                viewModel.playOrder.value = it.id
                viewModel.setPlayOrder(it.id)
            },
            modifier = Modifier
                .width(80.dp)
                .height(100.dp),
        )
    }
    item {
        // Volume runs from 0 to 100. The state object itself is passed as state, and onVolumeChange
        // writes it before calling setVolume.
        singleVolumeButton(
            modifier = Modifier
                .width(80.dp)
                .height(100.dp),
            title = "音量调整",
            icon = ImageVector.vectorResource(R.drawable.ic_volume),
            minValue = 0,
            maxValue = 100,
            state = viewModel.volume,
            onVolumeChange = {
                viewModel.volume.intValue = it
                viewModel.setVolume(it)
            },
        )
    }
}
