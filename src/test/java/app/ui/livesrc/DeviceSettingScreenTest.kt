/*
 * Walks the device settings screen through camera and sound choices and checks that each choice
 * reaches the stored source device info. The camera part covers a rejected stream address, an
 * accepted one that sets the connect status to 2, closing it back to 0, and two sliders. The sound
 * part picks the first microphone and speaker, sets both volumes and chooses a mix mode.
 */
package app.ui.livesrc

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.model.LiveSrcDeviceInfo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceSettingScreenTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Assigned from the loaded meta right after composing. awaitDevice reads it on every poll, so
     * it must be set before the first wait.
     */
    private lateinit var device: LiveSrcDeviceInfo

    /** Waits, with the main looper running, until the stored device info passes check. */
    private fun awaitDevice(check: (LiveSrcDeviceInfo) -> Boolean) = compose.await { check(device) }

    /**
     * Opens the tile, then drives the last node that accepts a progress action, taken as the
     * slider the tile just showed. Settling afterwards lets the new value be stored.
     */
    private fun slide(tile: String, value: Float) {
        compose.click(tile)
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onLast()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        compose.settle()
    }

    @Test
    fun choosingDevicesAndTheirSettingsStoresThem() {
        compose.setContent { DeviceSettingScreen() }
        device = compose.loadedMeta().srcDeviceMeta
        // Every camera device in the app config must be listed by its title.
        MainApp.deviceConfig().getCameraDevices().forEach { compose.onNodeWithText(it.title).assertExists() }

        compose.click("网络相机")
        awaitDevice { it.cameraList == listOf("1111") }
        val urlField = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetText))
        // An ftp address brings a toast and leaves the connect status at 0. The rtmp address that
        // follows is stored with status 2.
        urlField.performTextReplacement("ftp://localhost/cam")
        compose.click("开启")
        compose.await { ShadowToast.getTextOfLatestToast() == "请输入正确的媒体流地址" }
        awaitDevice { it.cameraConnectStatus == 0 }
        urlField.performTextReplacement("rtmp://localhost/cam")
        compose.click("开启")
        awaitDevice { it.cameraConnectUrl == "rtmp://localhost/cam" && it.cameraConnectStatus == 2 }
        compose.click("关闭")
        awaitDevice { it.cameraConnectStatus == 0 }
        slide("透明度", 40f)
        slide("绿幕相似度", 30f)
        awaitDevice { it.cameraAlpha == 40 && it.cameraGreenSimilarity == 30 }

        compose.click("声音设备")
        val mic = MainApp.deviceConfig().getMicDevices().first()
        val speaker = MainApp.deviceConfig().getSpeakerDevices().first()
        compose.click(mic.title)
        compose.click(speaker.title)
        awaitDevice { it.microphoneList == listOf(mic.id) && it.speakerList == listOf(speaker.id) }
        slide("拾音器音量", 60f)
        slide("扬声器音量", 70f)
        compose.click("混音模式")
        compose.click("音频输入混音")
        compose.click("确定")
        // Choosing the input-mix option in the mix-mode picker stores mix mode "01".
        awaitDevice { it.microphoneVolume == 60 && it.speakerVolume == 70 && it.soundMixMode == "01" }
    }
}
