package app.ui.livesrc

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.live.LiveMediaLayerBoxTest
import app.viewmodel.PlaylistViewModel
import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.service.LiveService
import android.os.Looper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveSrcSettingVideoRouteTest {
    @get:Rule
    val compose = createComposeRule()
    private fun video() = compose.withMeta { snapshotMeta().srcVideoMeta }

    /** Leaves no media and no running layers for later tests. */
    @After
    fun clear() {
        compose.withMeta { snapshotMeta().srcVideoMeta.mediaList.map { it.id }.forEach { removeVideoMedia(it) } }
        LiveMediaLayerBoxTest().retireTheLayers()
    }

    /**
     * A 10 min 8-bit mono WAV under a video name: the player finds its format by its content.
     * Robolectric's audio track takes data at once, so a clip can run ahead of the clock (about two
     * minutes here); the seek lands mid-way, out of that reach from the start and from the end.
     */
    private fun clip(dir: File, name: String) = file(dir, name).apply {
        val samples = 8000 * 600
        writeBytes(ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + samples).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(samples).array())
    }

    /** Adds the first of the [free] library items that no page uses yet (single choice). */
    private fun addFromLibrary(free: Int) {
        compose.onAllNodes(hasClickAction())[0].performClick()
        compose.pickFromLibrary(free, listOf(0))
    }

    @Test
    fun addSelectRemoveOrderVolumeAndSeekingThePlayingVideo() {
        clear()
        Robolectric.buildService(LiveService::class.java).create()
        val library = File(MainApp.getAppContext().getExternalFilesDir(null), "video")
        listOf("a.mp4", "b.mp4").forEach { clip(library, it) }
        compose.setContent { LiveSrcSettingVideoRoute() }

        addFromLibrary(2)
        addFromLibrary(1)
        compose.await { compose.mediaRow().fetchSemanticsNodes().size == 4 }
        val ids = video().mediaList.map { it.id }
        assertEquals(library.listFiles()!!.map { it.absolutePath }.toSet(), video().mediaList.map { it.filePath }.toSet())
        // The layer starts the first clip by itself; choosing the second waits for that, or the
        // layer's late pick could overwrite the choice.
        compose.await { video().currentMediaId == ids[0] }
        compose.mediaRow()[2].performClick()
        compose.await { video().currentMediaId == ids[1] }

        // The clock moves only here, until the page shows the clip's length.
        compose.waitFor("the clip's length shown") { compose.onAllNodes(hasText("10:00")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(MainApp.player.getPlayerHandle().currentPosition < 300_000)
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress) and !hasAnyAncestor(isDialog()))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(MainApp.player.getPlayerHandle().currentPosition >= 300_000)
        compose.mediaRow()[1].performClick()
        compose.await { video().mediaList.map { it.id } == listOf(ids[1]) }

        compose.onNodeWithText("播放顺序").performClick()
        compose.onNode(hasText("随机播放") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("确定").performClick()
        compose.await { video().playOrder == "random" }
        compose.slide("音量调整", 30f)
        compose.await { video().playVolume == 30 }
    }

    @Test
    fun progressPollingEndsWhenThePagesViewModelIsCleared() {
        val store = ViewModelStore()
        val viewModel = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[PlaylistViewModel::class.java]
        viewModel.startPolling()
        store.clear()
        val poll = PlaylistViewModel::class.java.getDeclaredField("pollJob").apply { isAccessible = true }.get(viewModel) as Job
        assertTrue(poll.isCancelled)
    }
}
