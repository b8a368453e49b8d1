/*
 * Builds the Compose screen for choosing where live audio comes from, either local folders or a
 * media stream URL. The screen keeps only UI state of its own: the source-type options, the picker
 * flag and the message text and dialog flag. Everything else is read from LiveAudioViewModel and
 * changed through its methods. What the middle area and the bottom option row show depends on
 * which ids are in vm.sourceTypes.
 */
package app.ui.livesrc

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.theme.AppColors
import app.viewmodel.LiveAudioViewModel
import com.quavario.omegastudio.R
import com.quavario.omegastudio.model.LiveButtonOption
import com.quavario.omegastudio.model.liveTaskAudioOrderOptions

/**
 * 直播源音频设置：音频来源选择（本地 / 网络）、本地音频列表、媒体流地址及底部选项。
 */
@Composable
fun LiveSrcSettingAudioRoute(vm: LiveAudioViewModel = viewModel()) {
    // Starts empty and is filled only by the effect below, so the panel has no options until that
    // effect has run once; remember keeps the same list across recompositions.
    val sourceTypeOptions = remember { mutableStateListOf<LiveButtonOption>() }
    // Not remembered: the shared top-level option list is read again on each composition and
    // passed to InsertOrderItem.
    val insertOrderOptions = liveTaskAudioOrderOptions
    // messageText and messageDialogShown work as a pair: a folder item writes the text and then
    // sets the flag, and the dialog below reads both.
    val messageText = remember { mutableStateOf("") }
    val messageDialogShown = remember { mutableStateOf(false) }

    val context = LocalContext.current
    // Keyed on Unit, so one collector is started when the screen enters composition, and it is
    // cancelled when the screen leaves.
    LaunchedEffect(Unit) { vm.events.collect(ToastCollector(context)) }

    // Keyed on progressTime, so each new value, for example a change from 0 to 5, cancels and
    // reruns this block.
    LaunchedEffect(vm.progressTime.longValue) {
        // Clearing before adding keeps exactly the two options in the list, however often the
        // effect reruns.
        sourceTypeOptions.clear()
        sourceTypeOptions.add(LiveButtonOption("local", "本地音频"))
        sourceTypeOptions.add(LiveButtonOption("stream", "网络音频"))
        // Runs after the options are rebuilt, on the first composition and on each later
        // progressTime change.
        vm.loadSourceMeta()
    }

    // 本地音频选择。
    val pickerVisible = remember { mutableStateOf(false) }
    // The picker stays in composition while the flag is true; its callback ignores the first
    // argument and reads only the result list.
    if (pickerVisible.value) {
        LiveSrcRepoRoute(20, true) { _, result ->
            pickerVisible.value = false
            // The picker closes on every result, but folders are added only when the result is
            // non-empty; an empty result just closes it.
            if (result.isNotEmpty()) vm.addFolders(result)
        }
    }

    // Dismissing resets only the flag; messageText keeps its old value until an item writes a new
    // one.
    if (messageDialogShown.value) {
        MessageDialog(message = messageText.value) { messageDialogShown.value = false }
    }

    // SpaceBetween, together with the weighted spacer near the end, pushes the option row to the
    // bottom of the column.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "音频来源",
            modifier = Modifier.padding(horizontal = 10.dp),
            color = Color.White,
            fontSize = 12.sp
        )
        Spacer(modifier = Modifier.height(4.dp))
        // One source at a time, as on the other pages' panels: the view model keeps and reloads
        // only the first chosen type.
        checkBoxPanel(
            modifier = Modifier.height(40.dp),
            options = sourceTypeOptions,
            selectedIds = vm.sourceTypes,
            onSelectionChanged = { vm.updateSourceTypes(it) },
            allowMultiple = false
        )
        Spacer(modifier = Modifier.height(20.dp))
        // A fixed 120dp area whose content is chosen by the ids in vm.sourceTypes: "local" shows
        // the folder row and "stream" shows the URL input.
        Box(modifier = Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.TopStart) {
            if (vm.sourceTypes.contains("local")) {
                Row(modifier = Modifier.padding(horizontal = 10.dp).fillMaxWidth(), horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically) {
                    // This 100dp tile is the only place that opens the folder picker.
                    Box(modifier = Modifier.size(100.dp).clip(RoundedCornerShape(4.dp)).background(AppColors.purpleMid)
                        .clickable { pickerVisible.value = true }, contentAlignment = Alignment.Center) {
                        Icon(imageVector = ImageVector.vectorResource(R.drawable.ic_add), contentDescription = null,
                            modifier = Modifier.size(50.dp), tint = Color.White)
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    LazyRow(modifier = Modifier.fillMaxWidth().height(100.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Each item gets its index and the shared messageText. The item may write
                        // the text and then open the dialog.
                        items(vm.folders.size, contentType = ListItemLambda(vm.folders)) { i ->
                            AudioFolderItemContent(vm.folders, vm, messageText, messageDialogShown)(this, i)
                        }
                    }
                }
            }
            if (vm.sourceTypes.contains("stream")) {
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(text = "音频媒体流地址", modifier = Modifier.padding(horizontal = 8.dp), color = Color.White, fontSize = 12.sp)
                    Spacer(modifier = Modifier.height(4.dp))
                    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp), contentAlignment = Alignment.TopStart) {
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            // The field is controlled: it shows vm.sourceUrl.value and sends each
                            // edit to setSourceUrl, so typed text appears only once sourceUrl
                            // holds it.
                            BasicTextField(
                                value = vm.sourceUrl.value,
                                onValueChange = { vm.setSourceUrl(it) },
                                modifier = Modifier.weight(1f),
                                singleLine = true,
                                textStyle = TextStyle(color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Normal, lineHeight = 14.sp, letterSpacing = 1.2.sp),
                                cursorBrush = SolidColor(Color.LightGray),
                                decorationBox = { inner ->
                                    Box(modifier = Modifier.fillMaxWidth().height(42.dp).background(AppColors.purpleMid, RoundedCornerShape(2.dp))
                                        .padding(horizontal = 4.dp, vertical = 2.dp), contentAlignment = Alignment.CenterStart) {
                                        // The hint shows only while the URL is empty. It is drawn
                                        // before inner(), so the cursor and the typed text sit on
                                        // top of it.
                                        if (vm.sourceUrl.value.isEmpty()) Text(text = "请输入媒体流地址", color = AppColors.greyLavender, fontSize = 12.sp, lineHeight = 14.sp)
                                        inner()
                                    }
                                }
                            )
                            Spacer(modifier = Modifier.width(5.dp))
                            // The label depends only on sourceStatus: the value 2 gives "关闭", and
                            // any other value gives "开启". The tap always calls togglePlayback,
                            // whatever the label.
                            Button(
                                onClick = { vm.togglePlayback() },
                                colors = ButtonDefaults.buttonColors(containerColor = AppColors.grey),
                                modifier = Modifier.width(88.dp).height(42.dp),
                                shape = RoundedCornerShape(2.dp)
                            ) { Text(text = if (vm.sourceStatus.intValue == 2) "关闭" else "开启", color = Color.White, fontSize = 12.sp) }
                        }
                    }
                }
            }
        }
        // weight(1f) takes the column's leftover height, which sets the gap between the source
        // area and the bottom row.
        Spacer(modifier = Modifier.weight(1f))
        Box(modifier = Modifier.fillMaxWidth().height(100.dp), contentAlignment = Alignment.TopStart) {
            LazyRow(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center) {
                // The order, mode and split items appear only for a local source, while the volume
                // item is always shown; with sourceTypes of ["stream"] only VolumeItem is shown.
                if (vm.sourceTypes.contains("local")) {
                    // Each item object is built anew on every recomposition of this LazyRow item
                    // and is then rendered in the item's scope.
                    item { InsertOrderItem(insertOrderOptions, vm).renderItem(this) }
                    item { InsertModeItem(vm).renderItem(this) }
                    item { TimeSplitItem(vm).renderItem(this) }
                }
                item { VolumeItem(vm).renderItem(this) }
            }
        }
    }
}
