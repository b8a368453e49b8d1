package app.ui.livesrc

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import app.audio.service.LiveMetaManager
import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.model.LiveSrcDeviceInfo
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class DeviceSettingScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var device: LiveSrcDeviceInfo

    /** Waits, with the main looper running, until the stored device info passes check. */
    private fun awaitDevice(check: (LiveSrcDeviceInfo) -> Boolean) = compose.await { check(device) }

    /** Lets the page's reload, which may wait on the manager's save thread, land. */
    private fun settle() = repeat(2) { compose.waitForIdle(); Thread.sleep(100) }

    private fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        settle()
    }

    private fun slide(tile: String, value: Float) {
        click(tile)
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onLast()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        settle()
    }

    @Test
    fun choosingDevicesAndTheirSettingsStoresThem() {
        compose.setContent { DeviceSettingScreen() }
        // The manager's lock is handed to coroutines that resume on the main thread, so the test
        // reads the live meta that the manager edits in place, fetched off the main thread.
        val meta = GlobalScope.async { LiveMetaManager.obtainManager().snapshotMeta() }
        compose.await { LiveMetaManager.obtainManager().previewVersionFlow.value > 0 && meta.isCompleted }
        device = meta.getCompleted().srcDeviceMeta
        MainApp.deviceConfig().getCameraDevices().forEach { compose.onNodeWithText(it.title).assertExists() }

        click("网络相机")
        awaitDevice { it.cameraList == listOf("1111") }
        val urlField = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetText))
        urlField.performTextReplacement("ftp://localhost/cam")
        click("开启")
        compose.await { ShadowToast.getTextOfLatestToast() == "请输入正确的媒体流地址" }
        awaitDevice { it.cameraConnectStatus == 0 }
        urlField.performTextReplacement("rtmp://localhost/cam")
        click("开启")
        awaitDevice { it.cameraConnectUrl == "rtmp://localhost/cam" && it.cameraConnectStatus == 2 }
        click("关闭")
        awaitDevice { it.cameraConnectStatus == 0 }
        slide("透明度", 40f)
        slide("绿幕相似度", 30f)
        awaitDevice { it.cameraAlpha == 40 && it.cameraGreenSimilarity == 30 }

        click("声音设备")
        val mic = MainApp.deviceConfig().getMicDevices().first()
        val speaker = MainApp.deviceConfig().getSpeakerDevices().first()
        click(mic.title)
        click(speaker.title)
        awaitDevice { it.microphoneList == listOf(mic.id) && it.speakerList == listOf(speaker.id) }
        slide("拾音器音量", 60f)
        slide("扬声器音量", 70f)
        click("混音模式")
        click("音频输入混音")
        click("确定")
        awaitDevice { it.microphoneVolume == 60 && it.speakerVolume == 70 && it.soundMixMode == "01" }
    }
}
