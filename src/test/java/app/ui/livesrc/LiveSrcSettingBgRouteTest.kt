/*
 * Adds two library images to the background source, selects one, removes the other and sets the
 * opacity, checking the background meta after each step. bg() reads a fresh snapshot on every
 * call. clear() runs both before the test and after it, so media from other tests cannot change
 * the counts.
 */
package app.ui.livesrc

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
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
class LiveSrcSettingBgRouteTest {
    @get:Rule
    val compose = createComposeRule()
    private fun bg() = compose.withMeta { snapshotMeta().srcBgMeta }

    /** Leaves no media for later tests' layers (their files go with this test). */
    @After
    fun clear() = compose.withMeta { snapshotMeta().srcBgMeta.mediaList.map { it.id }.forEach { removeBgMedia(it) } }

    @Test
    fun addSelectRemoveAndOpacityLandInTheBackgroundInfo() {
        clear()
        val library = File(MainApp.getAppContext().getExternalFilesDir(null), "bg")
        val paths = listOf("a.png", "b.jpg").map { file(library, it).absolutePath }
        compose.setContent { LiveSrcSettingBgRoute() }

        // The first clickable node is taken as the add tile. pickFromLibrary(2) then chooses two
        // items.
        compose.onAllNodes(hasClickAction())[0].performClick()
        compose.pickFromLibrary(2)
        // Two items give four row nodes, one pair per item.
        compose.await { compose.mediaRow().fetchSemanticsNodes().size == 4 }
        assertEquals(paths.toSet(), bg().mediaList.map { it.filePath }.toSet())
        val ids = bg().mediaList.map { it.id }

        // Within each pair the select node comes first, then the remove node. So [2] selects the
        // second item and [1] removes the first, leaving only ids[1].
        compose.mediaRow()[2].performClick()
        compose.await { bg().currentMediaId == ids[1] }
        compose.mediaRow()[1].performClick()
        compose.await { compose.mediaRow().fetchSemanticsNodes().size == 2 }
        assertEquals(listOf(ids[1]), bg().mediaList.map { it.id })

        compose.slide("不透明度", 40f)
        compose.await { bg().playAlpha == 40 }
    }
}
