/*
 * Builds the live-streaming main screen: a scaffold with a top bar, a fixed-size stage and a
 * source settings panel that takes turns with a floating button. One flag, isLiveSrcSettingOpen,
 * drives the turns. It starts false, so the panel shows first. The panel's dismiss callback sets
 * it true, which shows the button, and the button's click sets it back. The top bar keeps its own
 * flags for a destination settings panel and a profile panel, and it re-reads the live meta
 * snapshot whenever the destination panel reports an update.
 */
package app.ui.livesrc

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.dp
import app.audio.service.LiveMetaManager
import app.theme.AppColors

/**
 * Entry point that only delegates to LiveMainScreen and adds no state of its own.
 */
@Composable
fun LiveMainRoute() {
    LiveMainScreen()
}

@Composable
fun LiveMainScreen() {
    // 记录源设置面板的开关状态
    val isLiveSrcSettingOpen = remember { mutableStateOf(false) }

    // The floating button and the source settings panel test the same flag in opposite ways, so
    // exactly one of them is composed at any time.
    Scaffold(
        topBar = {
            LiveMainRouteLambdas.topBarLambda()
        },
        floatingActionButton = {
            // 仅当 isLiveSrcSettingOpen 为 true 时显示悬浮按钮，点击后将其复位
            if (isLiveSrcSettingOpen.value) {
                FloatingActionButton(
                    onClick = { isLiveSrcSettingOpen.value = false },
                    modifier = Modifier
                        .padding(bottom = 100.dp)
                        .width(50.dp)
                        .height(50.dp)
                ) {
                    LiveMainRouteLambdas.settingsIconLambda()
                }
            }
        }
    ) { innerPadding ->
        Box(modifier = Modifier.padding(innerPadding)) {
            // The stage gets the fixed pair 1080 and 1920, the same pair as the top bar's default
            // resolution label; it does not follow the selected resolution here.
            liveStageRoute(1080, 1920)
        }

        // 用户的设置面板只在 !isLiveSrcSettingOpen 时显示
        if (!isLiveSrcSettingOpen.value) {
            LiveSrcSettingRoute(
                onDismissRequest = {
                    // 回调时将 isLiveSrcSettingOpen 置为 true
                    isLiveSrcSettingOpen.value = true
                }
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiveMainTopBar() {
    // 记录直播目的设置的面板是否打开
    val isDstSettingOpen = remember { mutableStateOf(false) }
    // 记录顶TopAppBar下方菜单的位置
    val menuPosition = remember { mutableStateOf(Offset.Zero) }
    val profilePosition = remember { mutableStateOf(Offset.Zero) }
    // 选中的分辨率
    val selectedResolution = remember { mutableStateOf("1080x1920") }
    // This timestamp only serves as the effect's restart key; its starting value of 0 lets the
    // effect run once on first composition.
    val metaChangeTime = remember { mutableLongStateOf(0) }
    // The effect restarts each time onDataUpdate writes a new time; two updates in the same
    // millisecond leave the key unchanged, so the effect does not run again.
    LaunchedEffect(metaChangeTime.longValue) {
        val meta = LiveMetaManager.obtainManager().snapshotMeta()
        // Only a snapshot with both sizes positive replaces the label, so 720 and 1280 give
        // "720x1280"; a zero or negative side keeps the previous label, which starts as
        // "1080x1920".
        if (meta.dstWidth > 0 && meta.dstHeight > 0) {
            selectedResolution.value = "${meta.dstWidth}x${meta.dstHeight}"
        }
    }
    // 个人资料面板是否显示
    val isProfileVisible = remember { mutableStateOf(false) }

    val colors = TopAppBarDefaults.topAppBarColors(
        containerColor = AppColors.pinkLight,
        navigationIconContentColor = Color.White,
        titleContentColor = Color.White,
        actionIconContentColor = Color.White
    )
    TopAppBar(
        title = { LiveMainRouteLambdas.placeholderLambda() },
        modifier = Modifier.fillMaxWidth(),
        navigationIcon = {
            IconButton(
                onClick = { if (!isProfileVisible.value) isProfileVisible.value = true },
                modifier = Modifier.padding(start = 2.dp)
            ) {
                LiveMainRouteLambdas.menuIconLambda()
            }
        },
        actions = {
            Button(
                onClick = { if (!isDstSettingOpen.value) isDstSettingOpen.value = true },
                modifier = Modifier
                    .onGloballyPositioned { coordinates ->
                        val pos = coordinates.positionInWindow() // 获取在窗口中的像素位置
                        // 更新状态
                        menuPosition.value = Offset(pos.x, pos.y + coordinates.size.height + 10)
                    }
                    .padding(horizontal = 4.dp)
                    .width(50.dp),
                shape = RoundedCornerShape(2.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppColors.pinkLight,
                    contentColor = Color.White
                ),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
            ) {
                LiveMainRouteLambdas.menuButtonIconLambda(this)
            }
        },
        colors = colors
    )
    // 面板
    if (isDstSettingOpen.value) {
        // The panel is anchored at menuPosition, which the action button's onGloballyPositioned
        // keeps in window pixels: the button's left x, and its top y plus its height plus 10, so a
        // button at y 40 with height 96 gives y 146. Dismissing clears the flag so the button can
        // reopen the panel, and onDataUpdate bumps the timestamp to refresh the label.
        LiveDstSettingRoute(
            offset = menuPosition.value,
            onDismissRequest = {
                isDstSettingOpen.value = false
            },
            onDataUpdate = {
                metaChangeTime.longValue = System.currentTimeMillis()
            }
        )
    }
    // 直播间个人资料面板
    if (isProfileVisible.value) {
        // Shown while isProfileVisible is true; onDismiss clears the flag so the navigation button
        // can open the panel again.
        LiveProfileRoute(
            profilePosition.value,
            onDismiss = { isProfileVisible.value = false }
        )
    }
}
