/*
 * Adds two library images to the image source, selects the first and removes the second. It then
 * sets order, duration, interval and opacity through pickers and a slider, checking the stored
 * image meta after each step. images() reads a fresh snapshot on every call. clear() runs before
 * the test and after it, so leftover media cannot change the row count.
 */
package app.ui.livesrc

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.quavario.omegastudio.MainApp
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveSrcSettingImageRouteTest {
    @get:Rule
    val compose = createComposeRule()
    private fun images() = compose.withMeta { snapshotMeta().srcImageMeta }

    /** Leaves no media for later tests' layers (their files go with this test). */
    @After
    fun clear() = compose.withMeta { snapshotMeta().srcImageMeta.mediaList.map { it.id }.forEach { removeImageMedia(it) } }

    /** Opens the picker tile [title], turns its wheel to [option] and confirms. */
    private fun choose(title: String, option: String) {
        compose.onNodeWithText(title).performClick()
        // The option must be clickable and inside a dialog, so the same text elsewhere on screen
        // is not matched.
        compose.onNode(hasText(option) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("确定").performClick()
    }

    @Test
    fun addSelectRemoveAndPickersStoreTheirValues() {
        clear()
        val library = File(MainApp.getAppContext().getExternalFilesDir(null), "image")
        val paths = listOf("a.png", "b.jpg").map { file(library, it).absolutePath }
        compose.setContent { LiveSrcSettingImageRoute() }

        compose.onAllNodes(hasClickAction())[0].performClick()
        compose.pickFromLibrary(2)
        // Two nodes per item, select then remove, so two items give four.
        compose.await { compose.mediaRow().fetchSemanticsNodes().size == 4 }
        assertEquals(paths.toSet(), images().mediaList.map { it.filePath }.toSet())
        val ids = images().mediaList.map { it.id }
        // [0] selects the first item. [3] is the second item's remove node, so afterwards only
        // ids[0] remains.
        compose.mediaRow()[0].performClick()
        compose.await { images().currentMediaId == ids[0] }
        compose.mediaRow()[3].performClick()
        compose.await { images().mediaList.map { it.id } == listOf(ids[0]) }

        choose("插入顺序", "随机播放")
        compose.await { images().playOrder == "random" }
        // The range is stored in seconds, so 1 to 3 minutes becomes "60-180", as 30 seconds to 1
        // minute becomes "30-60" below.
        choose("单张时长", "1分钟 - 3分钟")
        compose.await { images().playDuration == "60-180" }
        choose("切换间隔", "30秒 - 1分钟")
        compose.await { images().playInterval == "30-60" }
        compose.slide("不透明度", 55f)
        compose.await { images().playAlpha == 55 }
    }
}
