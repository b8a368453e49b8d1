package app.ui.livesrc

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import app.audio.service.LiveMetaManager
import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.model.LiveSrcAudioInfo
import java.io.File
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class LiveSrcSettingAudioRouteTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var audio: LiveSrcAudioInfo

    private fun awaitAudio(check: (LiveSrcAudioInfo) -> Boolean) = try {
        compose.await { check(audio) }
    } catch (e: IllegalStateException) {
        throw AssertionError("stored: $audio", e)
    }

    private fun awaitShown(text: String, count: Int = 1) =
        compose.await { compose.onAllNodesWithText(text).fetchSemanticsNodes().size == count }

    /** Lets the page's reload, which may wait on the manager's save thread, land. */
    private fun settle() = repeat(2) { compose.waitForIdle(); Thread.sleep(100) }

    private fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        settle()
    }

    private fun choose(tile: String, option: String) {
        click(tile)
        click(option)
        click("确定")
    }

    /** The add tile and each folder's ×: clickable, with an icon and no text. */
    private val iconButtons = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)

    @Test
    fun foldersStreamAndPlaySettingsAreStored() {
        val folder = File(MainApp.getAppContext().getExternalFilesDir(null), "audio/songs")
        listOf("a.mp3", "b.mp3").forEach { File(folder, it).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(100)) } }
        compose.setContent { LiveSrcSettingAudioRoute() }
        // The manager hands its lock to coroutines that resume on the main thread, so the test
        // reads the live meta that the manager edits in place, fetched off the main thread.
        val meta = GlobalScope.async { LiveMetaManager.obtainManager().snapshotMeta() }
        compose.await { LiveMetaManager.obtainManager().previewVersionFlow.value > 0 && meta.isCompleted }
        audio = meta.getCompleted().srcAudioMeta

        compose.onAllNodes(iconButtons).onFirst().performClick()
        val libraryItem = hasClickAction() and hasParent(hasScrollAction()) and hasAnyAncestor(isDialog())
        // The library's one row: the folder's preview, then its selection icon.
        compose.await { compose.onAllNodes(libraryItem).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(libraryItem).onLast().performClick()
        settle()
        click("确定")
        awaitAudio { it.mediaList.any { f -> f.filePath == folder.absolutePath && f.itemList.size == 2 } }
        awaitShown("2个")
        click("2个")
        compose.onNodeWithText(folder.absolutePath).assertExists()
        click("确定")
        compose.onNodeWithText(folder.absolutePath).assertDoesNotExist()
        compose.onAllNodes(iconButtons).onLast().performClick()
        settle()
        awaitAudio { it.mediaList.none { f -> f.filePath == folder.absolutePath } }
        awaitShown("2个", 0)

        choose("插入顺序", "顺序播放")
        awaitAudio { it.playOrder == "sequential" }
        choose("插入模式", "模式二")
        awaitAudio { it.playMode == "cutin" }
        choose("插入间隔", "30秒 - 1分钟")
        awaitAudio { it.playInterval == "30-60" }

        click("网络音频")
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetText)).performTextReplacement("rtmp://localhost/music")
        click("开启")
        awaitAudio { it.playSouraceUrl == "rtmp://localhost/music" && it.playSourceStatus == 2 }
        click("音量调整")
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(55f) }
        awaitAudio { it.playVolume == 55 }
        // The manager outlives the test: leave no stream playing for the tests after.
        click("关闭")
        click("本地音频")
        awaitAudio { it.playSourceStatus == 0 && it.playSourceType == "local" }
    }
}
