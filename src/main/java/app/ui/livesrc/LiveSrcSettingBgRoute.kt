/*
 * Builds a Compose screen for managing live background media: a header row with an add tile and a
 * horizontal strip of imported thumbnails, plus a bottom opacity slider. LiveBackgroundViewModel
 * holds the media list, the opacity value and the update timestamp. The screen reloads metadata
 * whenever that timestamp changes. Tapping the add tile sets a local flag that shows the
 * repository picker. The picker's result callback clears the flag and passes any chosen paths to
 * importMediaFiles. Each thumbnail calls selectMedia or removeMedia with its node id.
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import app.viewmodel.LiveBackgroundViewModel
import coil3.compose.rememberAsyncImagePainter
import com.quavario.omegastudio.R

@Composable
fun LiveSrcSettingBgRoute(
    viewModel: LiveBackgroundViewModel = viewModel()
) {
    // Keyed on the timestamp value, so loadMetaInfo runs on first composition and again only when
    // lastUpdateTime changes; recompositions with the same value do not relaunch it.
    LaunchedEffect(viewModel.lastUpdateTime.longValue) {
        viewModel.loadMetaInfo()
    }

    // remember keeps the flag across recompositions, but it is not saved across configuration
    // changes, so an open picker closes after a rotation.
    val openDialog = remember { mutableStateOf(false) }
    if (openDialog.value)
        // The picker exists in composition only while the flag is true, so onResultSelected must
        // reset the flag or the picker stays shown.
        LiveSrcRepoRoute(mediaType = 40, multiSelect = true, onResult = { success, uris -> onResultSelected(openDialog, viewModel, success, uris) })

    Column(verticalArrangement = Arrangement.SpaceBetween) {
        Box(modifier = Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.TopStart) {
            Row(modifier = Modifier.padding(horizontal = 10.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier
                    .size(100.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(AppColors.purpleMid)
                    .clickable {
                        // Only raises the flag; the picker appears on the next recomposition.
                        openDialog(openDialog)
                    }, contentAlignment = Alignment.Center) {
                    Icon(imageVector = ImageVector.vectorResource(R.drawable.ic_add), contentDescription = null, modifier = Modifier.size(50.dp), tint = Color.White)
                }
                Spacer(modifier = Modifier.width(12.dp))
                LazyRow(
                    modifier = Modifier.fillMaxWidth().height(100.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    buildImageRow(viewModel = viewModel)
                }
            }
        }
        // The weighted spacer takes the Column's leftover height, so the slider box sits at the
        // bottom and the header stays at the top.
        Spacer(modifier = Modifier.weight(1f))
        Box(modifier = Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.TopStart) {
            // The row holds a single item, so Center places that slider in the middle of the full
            // width.
            LazyRow(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center) {
                addSliderItem(viewModel = viewModel)
            }
        }
    }
}

private fun LazyListScope.buildImageRow(viewModel: LiveBackgroundViewModel) {
    val imageNodes = viewModel.mediaNodes
    // Each media node gets one tile; the index is unused. A tile whose id equals its currentId
    // gets the grey border, and every other tile gets dark grey. Tapping the image selects the
    // node, and tapping the corner button removes it.
    itemsIndexed(imageNodes) { _, imageNode ->

        // 外层容器
        Box(modifier = Modifier
            .size(100.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(Color.Black)
            .border(
                width = 2.dp,
                color = if(imageNode.id == imageNode.currentId) AppColors.grey else Color.DarkGray,
                shape = RoundedCornerShape(8.dp)
            ), contentAlignment = Alignment.TopStart) {
            // 图片显示区域（占据整个外层容器）
            Image(
                painter = rememberAsyncImagePainter(model = imageNode.path),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clickable { viewModel.selectMedia(imageNode.id) },
                contentScale = ContentScale.Fit
            )

            // 右上角删除按钮
            Box(
                modifier = Modifier
                    .size(20.dp) // 点击区域大小
                    .align(Alignment.TopEnd)
                    .background(
                        Color.Black.copy(alpha = 0.6f), // 半透明背景
                        RoundedCornerShape(0.dp, 8.dp, 0.dp, 4.dp)
                    )
                    .clickable { viewModel.removeMedia(imageNode.id) }, // 点击删除回调
                contentAlignment = Alignment.Center
            ) {
                // 删除图标
                Icon(
                    imageVector = ImageVector.vectorResource(R.drawable.ic_delete),
                    contentDescription = null,
                    modifier = Modifier.size(10.dp), // 图标本身大小
                    tint = Color.White
                )
            }
        }
    }
}

/**
 * Public, so other code can open the picker by passing the same MutableState that
 * LiveSrcSettingBgRoute observes.
 */
fun openDialog(openDialog: MutableState<Boolean>) {
    openDialog.value = true
}

private fun LazyListScope.addSliderItem(
    viewModel: LiveBackgroundViewModel,
) {
    item {
        // The slider is bound to viewModel.playAlpha over a 0 to 100 range, and every change is
        // written back through updatePlayAlpha.
        singleVolumeButton(modifier = Modifier.width(80.dp).height(100.dp), title = "不透明度", icon = ImageVector.vectorResource(R.drawable.ic_opacity), state = viewModel.playAlpha, minValue = 0, maxValue = 100, onVolumeChange = { viewModel.updatePlayAlpha(it) })
    }
}

/**
 * The success code is ignored. The picker always closes, and an empty list, such as from a
 * cancelled pick, imports nothing.
 */
private fun onResultSelected(openDialog: MutableState<Boolean>, viewModel: LiveBackgroundViewModel, success: Int, resultData: List<String>) {
    openDialog.value = false
    // 处理选择的文件列表
    if (resultData.isNotEmpty()) {
        viewModel.importMediaFiles(resultData)
    }
}
