/*
 * Drives the live stage route under Robolectric with a video layer whose bounds are set through
 * the meta manager, then checks where the layer is drawn and what a drag stores. The bounds and
 * the output size are written first. The test then waits until the media layer box publishes a
 * "LayerVideo" layer at x 600, so composition starts from those layers. The stage is composed at a
 * fixed 180 x 320 px, so every bound in the root scales by a sixth. A horizontal drag must then
 * change only the stored x.
 */
package app.ui.livesrc

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import app.audio.service.LiveMetaManager
import app.live.LiveMediaLayerBox
import app.live2.LiveLayerMeta
import app.live3.Controller
import com.quavario.omegastudio.MainApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveStageRouteTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun layerShownAtItsBoundsAndDraggingStoresNewBounds() {
        val manager = LiveMetaManager.obtainManager()
        runBlocking {
            val video = manager.snapshotMeta().srcVideoMeta
            video.currentX = 600; video.currentY = 1080; video.currentWidth = 300; video.currentHeight = 600
            manager.updateVideoBounds(video)
            manager.setDstSize(1080, 1920) // bounds alone don't bump the preview that the layers follow
        }
        // Published before composing: the flow then holds these layers and only their states change.
        val layers = LiveMediaLayerBox.obtain(MainApp.getAppContext()).layers
        compose.waitFor("video layer published") {
            // The layer's state is read through the Controller's uiState cast to LiveLayerMeta,
            // and x 600 shows that the bounds written above have been applied.
            layers.value.any { ((it as Controller).uiState.value as LiveLayerMeta).let { m -> m.layerId == "LayerVideo" && m.layerX == 600 } }
        }
        // A 180 x 320 px stage shows the 1080 x 1920 output at a sixth of its size.
        compose.setContent {
            val px = with(LocalDensity.current) { Modifier.size(180.toDp(), 320.toDp()) }
            Box(px) { liveStageRoute(1080, 1920) }
        }
        compose.waitFor("video layer at its bounds") {
            compose.onAllNodesWithTag("LayerVideo").fetchSemanticsNodes().singleOrNull()?.boundsInRoot?.let {
                // 600/6 = 100, 1080/6 = 180, 300/6 = 50 and 600/6 = 100 px.
                it.left == 100f && it.top == 180f && it.width == 50f && it.height == 100f
            } == true
        }

        compose.onNodeWithTag("LayerVideo").performTouchInput {
            down(center)
            // Six 10 px moves give 60 px leftward with no vertical part, so the accepted x is
            // 240..360 and y and size stay as set.
            repeat(6) { moveBy(Offset(-10f, 0f)) }
            up()
        }
        compose.waitFor("dragged bounds stored") { runBlocking { manager.snapshotMeta().srcVideoMeta.currentX } != 600 }
        val video = runBlocking { manager.snapshotMeta().srcVideoMeta }
        // 60 px left on the stage, less the touch slop, is six times that in the output.
        assertTrue("x=${video.currentX}", video.currentX in 600 - 6 * 60..600 - 6 * 40)
        assertEquals(listOf(1080, 300, 600), listOf(video.currentY, video.currentWidth, video.currentHeight))
    }
}
