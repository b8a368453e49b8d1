package app.ui.livesrc

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.audio.service.LiveMetaManager
import com.quavario.omegastudio.MainApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveDstSettingRouteTest {
    @get:Rule
    val compose = createComposeRule()

    private fun awaitStoredMeta(part: String) {
        val end = System.currentTimeMillis() + 10_000
        while (!runBlocking { MainApp.configRepository().getConfigByName("LiveMeta").data }.contains(part)) {
            check(System.currentTimeMillis() < end) { "Config row LiveMeta never held $part" }
            Thread.sleep(100)
        }
    }

    @Test
    fun choosingFpsAndResolutionStoresThem() {
        val manager = LiveMetaManager.obtainManager()
        runBlocking { manager.setDstFps(25f); manager.setDstSize(720, 1280) }
        awaitStoredMeta("\"dstWidth\":720,\"dstHeight\":1280,\"dstFps\":25.0")
        compose.setContent { LiveDstSettingRoute(Offset.Zero, {}, {}) }

        compose.onNodeWithText("30FPS").performClick()
        compose.onNodeWithText("1080x1920").performClick()
        compose.waitForIdle()

        val meta = runBlocking { manager.snapshotMeta() }
        assertEquals(30f, meta.dstFps)
        assertEquals(1080 to 1920, meta.dstWidth to meta.dstHeight)
        awaitStoredMeta("\"dstWidth\":1080,\"dstHeight\":1920,\"dstFps\":30.0")
    }
}
