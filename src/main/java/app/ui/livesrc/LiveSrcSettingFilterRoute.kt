/*
 * Shows a filter settings screen with two tabs, one for picking algorithms and one for picking
 * effects, each drawn from FilterViewModel state. A checkbox panel sends a changed selection back
 * through applyInterfereList or applyEffectList, and a strip below redraws from
 * viewModel.interferes or viewModel.effects. In the algorithm strip each chosen id gets a name
 * over a slider, and a finished drag reaches updateAlgorithmParam. The effect strip only shows
 * labels. A LaunchedEffect calls loadFilterMeta on first composition and again whenever
 * lastTickTime changes.
 */
package app.ui.livesrc

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.theme.AppColors
import app.viewmodel.FilterViewModel
import com.quavario.omegastudio.model.LiveButtonOption
import kotlin.math.roundToInt

/**
 * The selected tab lives in remember, so it survives recomposition but returns to 0 whenever this
 * route leaves the composition and comes back.
 */
@Composable
fun LiveSrcSettingFilterRoute(viewModel: FilterViewModel = viewModel()) {
    // The position in this list is the tab index. Index 0 shows the algorithm panel and index 1
    // the effect panel, so a reorder here means changing the two index checks below as well.
    val tabs = listOf("算法去重", "特效去重")
    val selectedTab = remember { mutableIntStateOf(0) }

    // 当 lastTickTime 变化时，重新拉取 Meta 数据
    LaunchedEffect(viewModel.lastTickTime.longValue) {
        // LaunchedEffect cancels the running call and starts a new one each time the key value
        // changes. An unchanged tick therefore triggers no reload.
        viewModel.loadFilterMeta()
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column {
            // The indicator reads tabPositions[selectedTab], so the index must stay within the tab
            // count. Only the onClick below sets it, with indexes taken from tabs, which keeps it
            // at 0 or 1.
            TabRow(
                selectedTabIndex = selectedTab.intValue,
                containerColor = AppColors.dullPurple,
                contentColor = Color.White,
                indicator = { tabPositions ->
                    TabRowDefaults.Indicator(
                        modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTab.intValue]).height(1.dp),
                        color = AppColors.grey
                    )
                }
            ) {
                // The index stored on click comes from this loop, which ties each Tab to its entry
                // in tabs.
                tabs.forEachIndexed { index, title ->
                    Tab(
                        selected = selectedTab.intValue == index,
                        onClick = { selectedTab.intValue = index },
                        text = { TabLabel(title) }
                    )
                }
            }

            Box(modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp), contentAlignment = Alignment.TopStart) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // 算法列表 (Meta)

                    if (selectedTab.intValue == 0) {
                        // These option ids must match the ids that AlgorithmListItem and
                        // algorithmItem map to names. An id they don't know is shown as raw text,
                        // or in algorithmItem as the "not chosen" label.
                        checkBoxPanel(
                            modifier = Modifier.height(100.dp),
                            options = listOf(
                                LiveButtonOption("wave", "正弦扰动"),
                                LiveButtonOption("breathe", "周期缩放"),
                                LiveButtonOption("loss", "动态帧率")
                            ),
                            selectedIds = viewModel.interferes,
                            onSelectionChanged = { viewModel.applyInterfereList(it) },
                            true
                        )

                        // 占位空隙，撑开下方内容
                        Spacer(Modifier.weight(1f))

                        // 底部：选中的算法流线
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(100.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            LazyRow(
                                modifier = Modifier.fillMaxSize(),
                                horizontalArrangement = Arrangement.Center
                            ) {
                                // One item holds the whole list. Horizontal scrolling is done
                                // inside AlgorithmListItem, not by the LazyRow, so the item is
                                // bounded to the row's width.
                                item { Box(Modifier.fillParentMaxWidth()) { AlgorithmListItem(viewModel) } }
                            }
                        }
                    }

                    // 特效列表 (Meta)
                    if (selectedTab.intValue == 1) {
                        // These ids must match the labelMap in effectItem. Any other id shows the
                        // fallback label.
                        checkBoxPanel(
                            modifier = Modifier.height(100.dp),
                            options = listOf(
                                LiveButtonOption("magnifier", "放大镜"),
                                LiveButtonOption("tornado", "龙卷风"),
                                LiveButtonOption("noise", "反相噪点"),
                                LiveButtonOption("soul", "动感虚影")
                            ),
                            selectedIds = viewModel.effects,
                            onSelectionChanged = { viewModel.applyEffectList(it) },
                            true
                        )

                        Spacer(Modifier.weight(1f))

                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(100.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            LazyRow(
                                modifier = Modifier.fillMaxSize(),
                                horizontalArrangement = Arrangement.Center
                            ) {
                                // Unlike the algorithm strip, this item is not held to the parent
                                // width. EffectListItem sets its own width at 200dp per effect, so
                                // three effects ask for 600dp.
                                item { EffectListItem(viewModel) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * 算法项目
 */
@Composable
fun algorithmItem(id: String?, param: Float?, viewModel: FilterViewModel) {
    // The map is rebuilt on each composition. A null or unknown id finds no entry, so the slider
    // gets the "not chosen" label below.
    val labelMap = mapOf(
        "wave" to "正弦扰动",
        "breathe" to "周期缩放",
        "loss" to "动态帧率"
    )

    // With trackValue false the view model gets one update, when the drag ends. A null id shows
    // the slider but sends nothing.
    formParameterSlider(
        label = labelMap[id] ?: "未选方案",
        value = param ?: 0f,
        onValueChange = { newVal -> id?.let { algoId -> viewModel.updateAlgorithmParam(algoId, newVal) } },
        trackValue = false,
        modifier = Modifier.width(150.dp)
    )
}

/**
 * Both rows get the same width, size × 120dp, with one 120dp box per id, so each name sits over
 * its own slider. Three ids give 360dp. The Column scrolls horizontally when that is wider than
 * the space it gets.
 */
@Composable
fun AlgorithmListItem(viewModel: FilterViewModel) {
    val effectList = viewModel.interferes
    // An empty selection draws nothing, which leaves the bottom strip blank.
    if (effectList.isEmpty()) return

    Box(
        modifier = Modifier.padding(0.dp),
                contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
        ) {
            //第一行 算法名称
            Row(

                modifier = Modifier
                    .width((effectList.size*120).dp)
                    .padding( vertical = 0.dp)
                    ,
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Names are looked up with a when instead of the map in algorithmItem. Ids it does
                // not list show as the raw id.
                effectList.forEach { effect ->
                    Box(
                        modifier = Modifier
                            .width(120.dp)
                            .fillMaxHeight(),
                        contentAlignment = Alignment.Center
                    ) {
                        TabLabel(
                            text = when(effect) {
                                "wave" -> "正弦扰动"
                                "breathe" -> "周期缩放"
                                "loss" -> "动态帧率"
                                else -> effect
                            },
                            size = 12,
                            color = Color.White
                        )
                    }
                }
            }
            //第二行 算法滑条操作
            Row(
                modifier = Modifier
                    .width((effectList.size*120).dp)
                    .padding( vertical = 0.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The value comes from the first entry in viewModel.algorithms whose id matches.
                // With no match the slider starts at 0.
                effectList.forEach { effect ->
                    // 找到对应算法带出来的value
                    val algoParamValue = viewModel.algorithms.find { it.id == effect }?.param ?: 0f

                    Box(
                        modifier = Modifier
                            .width(120.dp)
                            .fillMaxHeight(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The id and value go on to algorithmItem, and it routes slider changes to
                        // updateAlgorithmParam.
                        algorithmItem(effect, algoParamValue, viewModel)
                    }
                }
            }
        }
    }
}

/**
 * A null id draws nothing. Otherwise the mapped name, or the fallback text for an unknown id, is
 * formatted into the "in effect" label in small grey text.
 */
@Composable
fun effectItem(id: String?, viewModel: FilterViewModel) {
    if (id == null)return
    val labelMap = mapOf("magnifier" to "放大镜", "tornado" to "龙卷风", "noise" to "反相噪点", "soul" to "动感虚影")
    TabLabel(String.format("%s作用中",labelMap[id] ?: "宇宙的奥秘"),
        size = 10,
        color = AppColors.grey)
}

/**
 * Each effect gets a 200dp box, and the Row is sized to hold them all, so two effects give 400dp.
 * An empty list returns before anything is drawn.
 */
@Composable
fun EffectListItem(viewModel: FilterViewModel) {
    val effectList = viewModel.effects
    if (effectList.isEmpty()) return
    Row(
        modifier = Modifier
            .width((effectList.size*200).dp)
            .padding(horizontal = 0.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        effectList.forEach { effect ->
            Box(
                modifier = Modifier
                    .width(200.dp)
                    .fillMaxHeight(),
                contentAlignment = Alignment.Center
            ) {
                effectItem(effect,viewModel)
            }
        }
    }
}

/**
 * maxLines = 1 keeps each label on a single line. Size is an integer read as sp.
 */
@Composable
fun TabLabel(text: String, size: Int = 14, color: Color = Color.White) {
    Text(text = text, fontSize = size.sp, color = color, maxLines = 1)
}

/**
 * The label and the value over a 0 to 100 slider. With trackValue every move is handed on;
 * without, the value is handed on once the drag ends.
 */
@Composable
fun formParameterSlider(
    label: String,
    value: Float,
    onValueChange: (Float) -> Unit,
    trackValue: Boolean,
    modifier: Modifier = Modifier
) {
    // remember(value) resets the local position whenever the caller passes a different value.
    // Between those resets, dragging moves only this local state. For example, with value 30 and a
    // drag to 55, the label reads 55 right away. With trackValue false, onValueChange(55) is
    // called once, on release.
    var position by remember(value) { mutableFloatStateOf(value) }
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // The label rounds the position, so 54.6 shows as 55, while the unrounded float is what
        // gets handed on.
        TabLabel("$label ${position.roundToInt()}", size = 10, color = AppColors.grey)
        // onValueChangeFinished reads position, not the last lambda argument. It still holds the
        // latest drag value because the onValueChange above stores each move into it first.
        Slider(
            value = position,
            onValueChange = {
                position = it
                if (trackValue) onValueChange(it)
            },
            onValueChangeFinished = { if (!trackValue) onValueChange(position) },
            valueRange = 0f..100f,
            colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = AppColors.grey)
        )
    }
}
