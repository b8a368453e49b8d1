/*
 * Composes the image-source settings screen for a live task: a top strip with an add tile and a
 * horizontally scrolling row of thumbnails, and a bottom row of playback controls. Every control
 * reads and writes state held by the LiveControlViewModel. Tapping the add tile sets a local flag
 * that composes the picker, and the picker's result goes to importFiles. Each thumbnail calls
 * selectMedia or removeMedia with its node id. Metadata is reloaded through reloadMetadata
 * whenever lastTickMillis changes, and each bottom control writes its view-model state and then
 * calls the matching setter.
 */
package app.ui.livesrc

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.theme.AppColors
import app.viewmodel.LiveControlViewModel
import coil3.compose.rememberAsyncImagePainter
import com.quavario.omegastudio.R
import com.quavario.omegastudio.model.liveTaskImageOrderOptions
import com.quavario.omegastudio.model.liveTaskTimeDurationOptions
import com.quavario.omegastudio.model.liveTaskTimeSplitOptions

/**
 * The default viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so
 * screens under the same owner share one LiveControlViewModel.
 */
@Composable
fun LiveSrcSettingImageRoute(viewModel: LiveControlViewModel = viewModel()) {
    // This is read on each composition and passed to the order control below.
    val mediaOrderOptions = liveTaskImageOrderOptions

    // lastTickMillis 变化时重新加载
    LaunchedEffect(viewModel.lastTickMillis.longValue) {
        // The effect also runs once when the screen first enters composition. If the key changes
        // while an earlier run is still active, that coroutine is cancelled before the new one
        // starts.
        viewModel.reloadMetadata()
    }

    // remember keeps the flag across recompositions but not after the route leaves composition, so
    // the picker starts closed each time the screen is entered.
    val showImagePicker = remember { mutableStateOf(false) }

    if (showImagePicker.value) {
        // The picker is composed in place of nothing else, only while the flag is set. onResult
        // clears the flag before importing, so the picker closes even when nothing was chosen. An
        // empty selection imports nothing, and the status argument is ignored.
        LiveSrcRepoRoute(
            mediaType = 30,
            multiSelect = true,
            onResult = { status, paths ->
                showImagePicker.value = false
                if (paths.isNotEmpty()) {
                    // importFiles receives the whole list of chosen paths in a single call.
                    viewModel.importFiles(paths)
                }
            },
        )
    }

    Column(
        verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp), contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {

                // The add tile is fixed at 100dp and sits outside the LazyRow, so it stays in
                // place while the thumbnails scroll.
                Box(
                    modifier = Modifier
                        .size(100.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(AppColors.purpleMid)
                        .clickable { showImagePicker.value = true },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = ImageVector.vectorResource(R.drawable.ic_add),
                        contentDescription = null,
                        modifier = Modifier.size(50.dp),
                        tint = Color.White
                    )
                }

                Spacer(Modifier.width(12.dp))

                // This is a non-weighted child measured after the tile and the 12dp spacer, so
                // fillMaxWidth takes only the width left in the Row.
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The list is read each time the LazyRow content is built. itemsIndexed gets
                    // no key, so items are tracked by position and the index argument is unused.
                    val mediaList = viewModel.mediaNodes
                    // Each item has a 2dp border that is AppColors.grey when node.id equals
                    // node.currentId and DarkGray otherwise. The border is drawn with an 8dp
                    // corner radius, while the clip uses 4dp.
                    itemsIndexed(mediaList) { _, node ->
                        Box(
                            modifier = Modifier
                                .size(100.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(Color.Black)
                                .border(
                                    width = 2.dp,
                                    color = if (node.id == node.currentId) AppColors.grey else Color.DarkGray,
                                    shape = RoundedCornerShape(8.dp)
                                ),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The painter loads node.path asynchronously. Fit scales the whole
                            // image inside the 100dp square, so a non-square image leaves the
                            // black background showing on two sides.
                            Image(
                                painter = rememberAsyncImagePainter(node.path),
                                contentDescription = null,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clickable {
                                        viewModel.selectMedia(node.id) // 核心点击接口
                                    },
                                contentScale = ContentScale.Fit
                            )

                            // 右上角删除按钮
                            Box(
                                modifier = Modifier
                                    .size(20.dp)
                                    .align(Alignment.TopEnd)
                                    .background(
                                        Color.Black.copy(alpha = 0.6f),
                                        shape = RoundedCornerShape(0.dp, 8.dp, 0.dp, 4.dp)
                                    )
                                    .clickable {
                                        // This box is composed after the Image, so it is drawn on
                                        // top. Within its 20dp corner it takes the tap instead of
                                        // the image's selectMedia click.
                                        viewModel.removeMedia(node.id)
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                // The 10dp icon is centered in the 20dp corner box.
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
            }


        }
        // In the Column, the weighted Spacer takes whatever height is left between the two 120dp
        // boxes, which separates the media strip from the controls row.
        Spacer(modifier = Modifier.weight(1f))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp), contentAlignment = Alignment.TopStart
        ) {
            LazyRow(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Center
            ) {

                item {
                   // The chosen id is written to playOrder first and then passed to setPlayOrder.
                   // The control's current selection comes from playOrder.value, so it shows the
                   // new choice on the next recomposition.
                   singleChoiceButton("插入顺序", mediaOrderOptions, viewModel.playOrder.value, {
                       viewModel.playOrder.value = it.id
                       viewModel.setPlayOrder(it.id)
                   }, modifier = Modifier.width(80.dp).height(100.dp))
                }
                item {
                    // Per-image duration follows the same pattern, using the duration options and
                    // playDuration.
                    singleChoiceButtonWithTips("单张时长", ImageVector.vectorResource(R.drawable.ic_duration), liveTaskTimeDurationOptions, viewModel.playDuration.value, {
                        viewModel.playDuration.value = it.id
                        viewModel.setPlayDuration(it.id)
                    }, modifier = Modifier.width(80.dp).height(100.dp))
                }
                item {
                    // The switch interval follows the same pattern with playInterval. Each of the
                    // four controls is an 80 by 100dp item in a centered LazyRow, so the row
                    // scrolls only when it is narrower than their combined width.
                    singleChoiceButtonWithTips("切换间隔", ImageVector.vectorResource(R.drawable.ic_interval), liveTaskTimeSplitOptions, viewModel.playInterval.value, {
                        viewModel.playInterval.value = it.id
                        viewModel.setPlayInterval(it.id)
                    }, modifier = Modifier.width(80.dp).height(100.dp))
                }
                // Unlike the three choice controls, the slider receives the playAlpha state object
                // itself, not its current value.
                item {
                    // The opacity range is 0 to 100. Each slider value is written to playAlpha
                    // and then passed to setPlayAlpha.
                    singleVolumeButton(modifier = Modifier.width(80.dp).height(100.dp), title = "不透明度", icon = ImageVector.vectorResource(R.drawable.ic_opacity),
                        0, 100, state = viewModel.playAlpha, onVolumeChange = {
                            viewModel.playAlpha.intValue = it
                            viewModel.setPlayAlpha(it)
                        }
                    )

                }
            }
        }
    }

}
