/*
 * Drives the audio source settings: adding a library folder, viewing it and removing it, choosing
 * play order, mode and interval, and switching to a network stream with its volume. Each change is
 * checked in the stored audio info. The audio field is taken from the loaded meta after composing
 * and polled through awaitAudio. The test ends by closing the stream and returning to local audio.
 */
package app.ui.livesrc

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.model.LiveSrcAudioInfo
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveSrcSettingAudioRouteTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var audio: LiveSrcAudioInfo

    /**
     * A timed-out wait surfaces as IllegalStateException. Rethrowing it as AssertionError puts the
     * stored info in the message, with the original as cause.
     */
    private fun awaitAudio(check: (LiveSrcAudioInfo) -> Boolean) = try {
        compose.await { check(audio) }
    } catch (e: IllegalStateException) {
        throw AssertionError("stored: $audio", e)
    }

    /**
     * With count 0, this waits for the text to disappear.
     */
    private fun awaitShown(text: String, count: Int = 1) =
        compose.await { compose.onAllNodesWithText(text).fetchSemanticsNodes().size == count }

    /**
     * Opens a picker tile, clicks the option's text and confirms.
     */
    private fun choose(tile: String, option: String) {
        compose.click(tile)
        compose.click(option)
        compose.click("确定")
    }

    /** The add tile and each folder's ×: clickable, with an icon and no text. */
    private val iconButtons = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)

    @Test
    fun foldersStreamAndPlaySettingsAreStored() {
        val folder = File(MainApp.getAppContext().getExternalFilesDir(null), "audio/songs")
        // Two 100-byte mp3 files, so the folder counts two items.
        listOf("a.mp3", "b.mp3").forEach { File(folder, it).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(100)) } }
        compose.setContent { LiveSrcSettingAudioRoute() }
        audio = compose.loadedMeta().srcAudioMeta

        // The first icon-only clickable is taken as the add tile.
        compose.onAllNodes(iconButtons).onFirst().performClick()
        // The library's one row: the folder's preview, then its selection icon.
        compose.await { compose.onAllNodes(libraryIcons).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(libraryIcons).onLast().performClick()
        compose.settle()
        compose.click("确定")
        // The folder is stored under its absolute path, with both files as its items.
        awaitAudio { it.mediaList.any { f -> f.filePath == folder.absolutePath && f.itemList.size == 2 } }
        awaitShown("2个")
        // Clicking the item count opens the folder list showing the path. Confirming closes it
        // again.
        compose.click("2个")
        compose.onNodeWithText(folder.absolutePath).assertExists()
        compose.click("确定")
        compose.onNodeWithText(folder.absolutePath).assertDoesNotExist()
        // The last icon-only clickable is taken as the folder's remove button.
        compose.onAllNodes(iconButtons).onLast().performClick()
        compose.settle()
        awaitAudio { it.mediaList.none { f -> f.filePath == folder.absolutePath } }
        awaitShown("2个", 0)

        choose("插入顺序", "顺序播放")
        awaitAudio { it.playOrder == "sequential" }
        choose("插入模式", "模式二")
        awaitAudio { it.playMode == "cutin" }
        choose("插入间隔", "30秒 - 1分钟")
        awaitAudio { it.playInterval == "30-60" }

        compose.click("网络音频")
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetText)).performTextReplacement("rtmp://localhost/music")
        compose.click("开启")
        // A valid rtmp address is stored along with status 2.
        awaitAudio { it.playSouraceUrl == "rtmp://localhost/music" && it.playSourceStatus == 2 }
        compose.click("音量调整")
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(55f) }
        awaitAudio { it.playVolume == 55 }
        // The manager outlives the test: leave no stream playing for the tests after.
        compose.click("关闭")
        compose.click("本地音频")
        awaitAudio { it.playSourceStatus == 0 && it.playSourceType == "local" }
    }
}
