/*
 * Builds a two-tab device settings screen for a live session that reads and writes all its state
 * through a LiveViewModel. On entering composition it starts collecting the view model's one-off
 * events and shows each toast. Whenever elapsedTime changes, it rebuilds the camera, microphone
 * and speaker option lists, each headed by a "none" entry, and then reloads meta info. The
 * selected tab index decides which panel is composed: tab 0 holds camera choices, an optional
 * stream URL row and two image sliders, and tab 1 holds input and output audio choices plus volume
 * and mix-mode controls. No selection is stored locally: every change goes to the view model
 * through the private lambdas below, and the panels read the view model lists back.
 */
package app.ui.livesrc

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import app.viewmodel.LiveViewModel
import com.quavario.omegastudio.R
import com.quavario.omegastudio.model.LiveButtonOption
import com.quavario.omegastudio.model.liveDeviceSoundMixModeOptions

/**
 * The default viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so this
 * screen shares its state with any other composable that uses the same owner, unless a caller
 * passes its own instance.
 */
@Composable
fun DeviceSettingScreen(viewModel: LiveViewModel = viewModel()) {
    // The tab index is kept across recompositions by remember but is lost when the screen leaves
    // composition; it starts at 0, the camera tab.
    val mSelectedTabIndex = remember { mutableIntStateOf(0) }
    // These are snapshot state lists, so clearing and refilling them in the refresh effect below
    // recomposes the checkbox panels that read them.
    val mCameraItems = remember { mutableStateListOf<LiveButtonOption>() }
    val mMicrophoneItems = remember { mutableStateListOf<LiveButtonOption>() }
    val mSpeakerItems = remember { mutableStateListOf<LiveButtonOption>() }
    // The order of the titles must match the index checks in the content area: index 0 is the
    // camera panel and index 1 is the sound panel.
    val mTabs = listOf("摄像设备", "声音设备")
    // One icon instance is shared by the leading "none" entry of all three option lists.
    val noneIcon: ImageVector = ImageVector.vectorResource(R.drawable.ic_none)
    val context = LocalContext.current

    // Keyed on Unit, this collection starts once when the screen enters composition and is
    // cancelled when it leaves. The context it uses is the one captured at that point.
    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            handleEvent(context, event)
        }
    }

    // Reading longValue here subscribes this composable to elapsedTime. Each change gives the
    // effect a new key, which cancels any running block and starts a fresh rebuild; for example,
    // elapsedTime moving from 5 to 6 rebuilds all three lists.
    val refreshTrigger = viewModel.elapsedTime.longValue
    LaunchedEffect(refreshTrigger) {
        // Clearing first stops options from piling up across refreshes and keeps "none" at index 0
        // of each list, ahead of whatever the view model builds.
        mCameraItems.clear()
        mCameraItems.add(LiveButtonOption("none", icon = noneIcon))
        mCameraItems.addAll(viewModel.buildCameraOptions())

        mMicrophoneItems.clear()
        mMicrophoneItems.add(LiveButtonOption("none", icon = noneIcon))
        mMicrophoneItems.addAll(viewModel.buildMicrophoneOptions())

        mSpeakerItems.clear()
        mSpeakerItems.add(LiveButtonOption("none", icon = noneIcon))
        mSpeakerItems.addAll(viewModel.buildSpeakerOptions())

        // Meta info is reloaded after the three lists are rebuilt, on every refresh as well as the
        // first one.
        viewModel.loadMetaInfo()
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The indicator indexes tabPositions with the current tab. That index always stays in
            // range, because the only writes to it come from the tab clicks, which use indices of
            // mTabs.
            TabRow(
                // 关键：使用 Material3 的 selectedTabIndex，而非 selectedIndex
                selectedTabIndex = mSelectedTabIndex.intValue,
                containerColor = AppColors.dullPurple,
                contentColor = Color.White,
                indicator = { tabPositions ->
                    TabRowDefaults.Indicator(
                        modifier = Modifier
                            .tabIndicatorOffset(tabPositions[mSelectedTabIndex.intValue])
                            .height(1.dp),
                        color = AppColors.grey
                    )
                }
            ) {
                // Each tab writes its own index when clicked, so clicking the tab that is already
                // selected writes the same value and changes nothing.
                mTabs.forEachIndexed { index, title ->
                    Tab(
                        selected = mSelectedTabIndex.intValue == index,
                        onClick = { mSelectedTabIndex.intValue = index },
                        text = {
                            Text(
                                title,
                            )
                        }
                    )
                }
            }
            // 内容区域
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The two panels are guarded by separate ifs. Since the index is only ever 0
                    // or 1, exactly one of them is composed at a time.
                    if (mSelectedTabIndex.intValue == 0) {
                        Text(
                            text = "相机输入",
                            modifier = Modifier.padding(start = 10.dp, end = 10.dp),
                            color = Color.White,
                            fontSize = 12.sp,
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // The selection is not kept locally. The panel shows cameraList and hands
                        // each new list to the view model, so what is checked follows the view
                        // model state.
                        checkBoxPanel(
                            modifier = Modifier.height(40.dp),
                            options = mCameraItems,
                            selectedIds = viewModel.cameraList,
                            onSelectionChanged = { newList -> 
                                onCameraSelectionChanged(viewModel, newList) 
                            },
                            false
                        )
                        // The stream URL field and its toggle button are composed only while
                        // cameraList holds the exact string "1111". Any other selection removes
                        // them.
                        if (viewModel.cameraList.contains("1111")) {
                            // This row and everything inside it leave composition as soon as the
                            // marker disappears from cameraList, but the URL text lives in the
                            // view model, so it reappears unchanged when the row returns.
                            Spacer(modifier = Modifier.height(10.dp))
                            Text(
                                text = "相机媒体流地址",
                                modifier = Modifier.padding(start = 10.dp, end = 10.dp),
                                color = Color.White,
                                fontSize = 12.sp,
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 4.dp, end = 4.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The field's value comes from the view model, so each
                                    // keystroke goes through setStreamUrl and shows only once
                                    // streamUrl holds the new text. weight(1f) gives the field all
                                    // the width left after the 5dp spacer and the fixed 88dp
                                    // button.
                                    BasicTextField(
                                        value = viewModel.streamUrl.value,
                                        onValueChange = { url -> onUrlChanged(viewModel, url) },
                                        modifier = Modifier
                                            .weight(1f),
                                        singleLine = true,
                                        textStyle = TextStyle(
                                            color = Color.White,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Normal,
                                            letterSpacing = 1.2.sp,
                                            lineHeight = 14.sp,
                                        ),
                                        cursorBrush = SolidColor(Color.LightGray),
                                        decorationBox = { innerTextField ->
                                            Box(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .height(42.dp)
                                                    .background(
                                                        color = AppColors.purpleMid,
                                                        shape = RoundedCornerShape(2.dp)
                                                    )
                                                    .padding(
                                                        start = 4.dp,
                                                        top = 2.dp,
                                                        end = 4.dp,
                                                        bottom = 2.dp
                                                    ),
                                                contentAlignment = Alignment.CenterStart
                                            ) {
                                                // The hint sits under innerTextField and is composed
                                                // only while streamUrl is empty; the first typed
                                                // character removes it.
                                                if (viewModel.streamUrl.value.isEmpty()) {
                                                    Text(
                                                        text = "请输入相机媒体流地址",
                                                        color = AppColors.greyLavender,
                                                        fontSize = 12.sp,
                                                        lineHeight = 14.sp,
                                                    )
                                                }
                                                innerTextField()
                                            }
                                        }
                                    )
                                    Spacer(modifier = Modifier.width(5.dp))
                                    // The click always calls toggleStreaming, whatever the current
                                    // status, so the view model decides whether to start or stop.
                                    Button(
                                        onClick = { onToggleClicked(viewModel) },
                                        modifier = Modifier
                                            .width(88.dp)
                                            .height(42.dp),
                                        shape = RoundedCornerShape(2.dp),
                                        colors = ButtonDefaults.buttonColors(
                                            containerColor = AppColors.grey
                                        ),
                                    ) {
                                        // The label depends only on cameraConnectStatus: the value
                                        // 2 shows the close label, and any other value, including
                                        // 0, shows the open label.
                                        Text(
                                            text = if (viewModel.cameraConnectStatus.intValue == 2) "关闭" else "开启",
                                            color = Color.White,
                                            fontSize = 12.sp,
                                        )
                                    }
                                }
                            }
                        }
                        // The weighted spacer takes whatever height the column has left, so the
                        // fixed 100dp control row is placed after it.
                        Spacer(modifier = Modifier.weight(1f))
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(100.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The content lambda runs with LazyListScope as its receiver, and that
                            // receiver is handed to the helper, which registers the items.
                            LazyRow(
                                modifier = Modifier.fillMaxSize(),
                                horizontalArrangement = Arrangement.Center,
                                content = {
                                    buildCameraItems(viewModel, this)
                                },
                            )
                        }
                    }
                    // The sound panel follows the same pattern as the camera panel: its option
                    // lists come from the refresh effect, and its selections come from the view
                    // model.
                    if (mSelectedTabIndex.intValue == 1) {
                        Text(
                            text = "输入设备音源",
                            modifier = Modifier.padding(start = 10.dp, end = 10.dp),
                            color = Color.White,
                            fontSize = 12.sp,
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // The selection shown here is microphoneList, and changes are pushed
                        // through onAudioInputChanged.
                        checkBoxPanel(
                            modifier = Modifier.height(50.dp),
                            options = mMicrophoneItems,
                            selectedIds = viewModel.microphoneList,
                            onSelectionChanged = { newList -> 
                                onAudioInputChanged(viewModel, newList) 
                            },
                            false
                        )
                        // The output panel has the same 50dp height as the input panel and is
                        // separated from it only by this label and the spacer below.
                        Text(
                            text = "输出设备音源",
                            modifier = Modifier.padding(start = 10.dp, end = 10.dp),
                            color = Color.White,
                            fontSize = 12.sp,
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // The selection shown here is speakerList, and changes are pushed through
                        // onAudioOutputChanged.
                        checkBoxPanel(
                            modifier = Modifier.height(50.dp),
                            options = mSpeakerItems,
                            selectedIds = viewModel.speakerList,
                            onSelectionChanged = { newList -> 
                                onAudioOutputChanged(viewModel, newList) 
                            },
                            false
                        )
                        // As in the camera panel, this spacer takes the height left over, placing
                        // the audio control row after it.
                        Spacer(modifier = Modifier.weight(1f))
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(100.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The helper registers three items here, while the camera panel's row
                            // registers two; both rows centre their items horizontally.
                            LazyRow(
                                modifier = Modifier.fillMaxSize(),
                                horizontalArrangement = Arrangement.Center,
                                content = {
                                    buildAudioItems(viewModel, this)
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * This top-level lambda and the ones below do nothing but forward to the view model, so the view
 * model's methods decide whether a value is accepted.
 */
private val onToggleClicked: (LiveViewModel) -> Unit = { viewModel ->
    viewModel.toggleStreaming()
}

/**
 * Every edit, including clearing the field to an empty string, is passed to setStreamUrl
 * unchanged.
 */
private val onUrlChanged: (LiveViewModel, String) -> Unit = { viewModel, url ->
    viewModel.setStreamUrl(url)
}

/**
 * The order of the item calls sets the order on screen, left to right: the alpha control, then
 * green similarity.
 */
private fun buildCameraItems(viewModel: LiveViewModel, scope: LazyListScope) {
    scope.item { cameraAlphaItem(viewModel) }
    scope.item { greenSimilarityItem(viewModel) }
}

// List of microphones
private val onAudioInputChanged: (LiveViewModel, List<String>) -> Unit =
    { viewModel, list -> viewModel.pushMicrophoneList(list) }

// List of speakers
private val onAudioOutputChanged: (LiveViewModel, List<String>) -> Unit =
    { viewModel, list -> viewModel.pushSpeakerList(list) }

/**
 * The items appear in this order, left to right: microphone volume, speaker volume, then the
 * mix-mode choice.
 */
private fun buildAudioItems(viewModel: LiveViewModel, scope: LazyListScope) {
    scope.item { microphoneVolumeItem(viewModel) }
    scope.item { speakerVolumeItem(viewModel) }
    scope.item { soundMixModeItem(viewModel) }
}

// List of cameras
private val onCameraSelectionChanged: (LiveViewModel, List<String>) -> Unit =
    { viewModel, list -> viewModel.pushCameraList(list) }

/**
 * A ShowToast event shows its message as a short toast, using the context captured when the event
 * collection started.
 */
private fun handleEvent(context: Context, event: LiveViewModel.UiEvent) {
    when (event) {
        is LiveViewModel.UiEvent.ShowToast -> Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
    }
}

/**
 * All four slider items share an 80 by 100dp size and a range of 0 to 100. Each one shows a view
 * model state and writes back through that view model's setter, so the displayed value is whatever
 * the view model holds after the setter runs.
 */
@Composable
private fun cameraAlphaItem(viewModel: LiveViewModel) {
    singleVolumeButton(
        modifier = Modifier.width(80.dp).height(100.dp),
        title = "透明度",
        icon = ImageVector.vectorResource(R.drawable.ic_opacity),
        minValue = 0,
        maxValue = 100,
        state = viewModel.cameraAlpha,
        onVolumeChange = { viewModel.setCameraAlpha(it) }
    )
}

/**
 * This item uses the same size and 0 to 100 range as the alpha control, but reads and writes
 * greenSimilarity instead.
 */
@Composable
private fun greenSimilarityItem(viewModel: LiveViewModel) {
    singleVolumeButton(
        modifier = Modifier.width(80.dp).height(100.dp),
        title = "绿幕相似度",
        icon = ImageVector.vectorResource(R.drawable.ic_green_screen),
        minValue = 0,
        maxValue = 100,
        state = viewModel.greenSimilarity,
        onVolumeChange = { viewModel.setGreenSimilarity(it) }
    )
}

/**
 * The microphone and speaker volume items share one icon, so only their titles tell them apart.
 */
@Composable
private fun microphoneVolumeItem(viewModel: LiveViewModel) {
    singleVolumeButton(
        modifier = Modifier.width(80.dp).height(100.dp),
        title = "拾音器音量",
        icon = ImageVector.vectorResource(R.drawable.ic_volume),
        minValue = 0,
        maxValue = 100,
        state = viewModel.microphoneVolume,
        onVolumeChange = { viewModel.setMicrophoneVolume(it) }
    )
}

/**
 * This item writes through setSpeakerVolume and is otherwise identical to the microphone volume
 * item.
 */
@Composable
private fun speakerVolumeItem(viewModel: LiveViewModel) {
    singleVolumeButton(
        modifier = Modifier.width(80.dp).height(100.dp),
        title = "扬声器音量",
        icon = ImageVector.vectorResource(R.drawable.ic_volume),
        minValue = 0,
        maxValue = 100,
        state = viewModel.speakerVolume,
        onVolumeChange = { viewModel.setSpeakerVolume(it) }
    )
}

/**
 * The option list is the shared liveDeviceSoundMixModeOptions. The selection is matched by id from
 * soundMixMode.value, and choosing an option passes only its id to setSoundMixMode.
 */
@Composable
private fun soundMixModeItem(viewModel: LiveViewModel) {
    singleChoiceButton(
        title = "混音模式",
        buttonOptions = liveDeviceSoundMixModeOptions,
        selectedOptionId = viewModel.soundMixMode.value,
        onOptionSelected = { viewModel.setSoundMixMode(it.id) },
        modifier = Modifier.width(80.dp).height(100.dp)
    )
}
