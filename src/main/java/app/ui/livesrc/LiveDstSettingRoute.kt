/*
 * Shows a popup for choosing the live output resolution and frame rate. Two single-entry lists
 * hold the current choices, and a LaunchedEffect fills them from the LiveMetaManager snapshot,
 * falling back to 1080x1920 and 30 when the stored values are not positive. Picking an option
 * writes the new size or fps to LiveMetaManager on the main dispatcher. It then stamps refresher
 * with the current time, which reruns the effect so the lists reload and onDataUpdate fires.
 */
package app.ui.livesrc

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import app.audio.service.LiveMetaManager
import app.audio.util.DefaultLogging
import app.theme.AppColors
import com.quavario.omegastudio.model.LiveButtonOption
import com.quavario.omegastudio.model.LiveMetaInfo
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Passes every argument through unchanged to the screen.
 */
@Composable fun LiveDstSettingRoute(offset: Offset, onDismissRequest: () -> Unit, onDataUpdate: () -> Unit) {
    LiveDstSettingScreen(offset, onDismissRequest, onDataUpdate)
}

@Composable
fun LiveDstSettingScreen(offset: Offset = Offset(0f, 0f), onDismissRequest: () -> Unit = {}, onDataUpdate: () -> Unit = {}) {
    val resolutionList = remember { mutableStateListOf<String>() }
    val fpsList = remember { mutableStateListOf<String>() }
    // Only the change of this value matters: it keys the LaunchedEffect, so each new timestamp
    // reruns the load.
    val refresher = remember { mutableLongStateOf(0) }
    LaunchedEffect(refresher.longValue) {
        val dstSize: LiveMetaInfo = LiveMetaManager.obtainManager().snapshotMeta()
        // A list is cleared only when the manager holds a valid value, so otherwise the previous
        // selection stays. For example, width 0 on the first run leaves the list empty until the
        // default below is added.
        if (dstSize.dstWidth > 0 && dstSize.dstHeight > 0) {
            resolutionList.clear()
            resolutionList.add(dstSize.dstWidth.toString() + "x" + dstSize.dstHeight.toString())
            DefaultLogging.INSTANCE.logger.info("加载到目标分辨率=[{}]", resolutionList[0])
        }
        if (resolutionList.isEmpty()) {
            resolutionList.add("1080x1920")
        }
        if (dstSize.dstFps > 0f) {
            fpsList.clear()
            // The fps is truncated, so 29.97 becomes "29", which matches none of the panel's
            // option ids.
            fpsList.add(dstSize.dstFps.toInt().toString())
            DefaultLogging.INSTANCE.logger.info("加载到目标帧率=[{}]", fpsList[0])
        }
        if (fpsList.isEmpty()) {
            fpsList.add("30")
        }
        // Runs after every load, including the first one on entering composition.
        onDataUpdate()
    }
    // The offset is truncated to whole pixels for placement.
    Popup(alignment = Alignment.TopStart, offset = IntOffset(offset.x.toInt(), offset.y.toInt()),
        onDismissRequest = onDismissRequest) {
        Column(modifier = Modifier.fillMaxWidth().background(AppColors.dullPurple).padding(10.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = "分辨率", modifier = Modifier.padding(start = 10.dp), color = Color.White, fontSize = 16.sp)
            Spacer(modifier = Modifier.height(6.dp))
            var optionList = listOf(LiveButtonOption(id = "1080x1920", title = "1080x1920"))
            // selectedIds is the state list, so the panel reflects whatever the manager last
            // reported.
            checkBoxPanel(options = optionList, selectedIds = resolutionList, onSelectionChanged = { rs ->
                onResolutionSelected(refresher, rs)
            }, allowMultiple = false)
            Spacer(modifier = Modifier.height(16.dp))
            Text(text = "帧率", modifier = Modifier.padding(start = 10.dp), color = Color.White, fontSize = 16.sp)
            Spacer(modifier = Modifier.height(6.dp))
            optionList = listOf(
                LiveButtonOption(id = "25", title = "25FPS"),
                LiveButtonOption(id = "30", title = "30FPS"),
                LiveButtonOption(id = "45", title = "45FPS"),
                LiveButtonOption(id = "60", title = "60FPS"))
            // 帧率选择栏
            checkBoxPanel(options = optionList, selectedIds = fpsList, onSelectionChanged = { fps ->
                onFpsSelected(refresher, fps)
            }, allowMultiple = false)
            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}

private fun onResolutionSelected(refresher: MutableLongState, dList: List<String>) {
    if (dList.isNotEmpty()) {
        // "1080x1920" splits into [1080, 1920]. Any text that is not exactly two numbers joined by
        // "x" throws here.
        val size = dList[0].split("x").map { it.toInt() }
        val width = size[0]
        val height = size[1]
        DefaultLogging.INSTANCE.logger.info("宽=[{}] 高=[{}]", width, height)
        if (height > 0 && width > 0) {
            CoroutineScope(Dispatchers.Main).launch {
                LiveMetaManager.obtainManager().setDstSize(width, height)
                // The timestamp is set after setDstSize, so the reload it triggers reads the new
                // size.
                refresher.longValue = System.currentTimeMillis()
            }
        }
    }
}

private fun onFpsSelected(refresher: MutableLongState, dList: List<String>) {
    if (dList.isNotEmpty()) {
        // An id such as "45" becomes 45.0. Unlike the resolution path, there is no range check
        // before storing it.
        val fps = dList[0].toFloat()
        DefaultLogging.INSTANCE.logger.info("帧率=[{}]", fps)
        CoroutineScope(Dispatchers.Main).launch {
            LiveMetaManager.obtainManager().setDstFps(fps)
            refresher.longValue = System.currentTimeMillis()
        }
    }
}
