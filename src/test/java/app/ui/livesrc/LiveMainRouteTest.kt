/*
 * Checks the home screen and its top bar. The tests cover the stage with its single background
 * layer, the settings sheet that closes to a reopen button, the output panel that stores frame
 * rate and resolution, and the profile panel showing licence, expiry and version. Stored meta is
 * read back from the config repository under the name LiveMeta as raw JSON text, and the tests
 * search it for exact fragments.
 */
package app.ui.livesrc

import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.audio.service.LiveMetaManager
import app.audio.service.SessionManager
import app.live.LiveMediaLayerBox
import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.model.SessionInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class LiveMainRouteTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Blocks on the repository and returns the stored JSON text unparsed.
     */
    private fun storedMeta() = runBlocking { MainApp.configRepository().getConfigByName("LiveMeta").data }

    @Test
    fun homeShowsBarStageAndSheetWhichClosesToAButtonThatReopensIt() {
        // The stage's layers are published before composing (in the app LiveService starts them first).
        val layers = LiveMediaLayerBox.obtain(MainApp.getAppContext()).layers
        compose.waitFor("layers published") { layers.value.isNotEmpty() }
        compose.setContent { LiveMainRoute() }

        compose.onNodeWithContentDescription("菜单").assertExists()
        assertEquals(1, compose.onAllNodesWithTag("LayerBg").fetchSemanticsNodes().size)
        compose.onNodeWithText("source_a_settings").assertExists()
        // While the sheet is open, the reopen button is absent. The clicks below swap the two.
        compose.onNodeWithContentDescription("设置直播").assertDoesNotExist()

        compose.onNodeWithContentDescription("关闭").performClick()
        compose.onNodeWithText("source_a_settings").assertDoesNotExist()
        compose.onNodeWithContentDescription("设置直播").performClick()
        compose.onNodeWithText("source_a_settings").assertExists()
        compose.onNodeWithContentDescription("设置直播").assertDoesNotExist()
    }

    @Test
    fun outputPanelStoresFpsAndResolutionAndCloses() {
        val manager = LiveMetaManager.obtainManager()
        runBlocking { manager.setDstFps(25f); manager.setDstSize(720, 1280) }
        // Waiting for this first save means the second wait below can only pass once the newly
        // clicked values are saved.
        compose.waitFor("first save") { storedMeta().contains("\"dstWidth\":720,\"dstHeight\":1280,\"dstFps\":25.0") }
        compose.setContent { LiveMainTopBar() }

        compose.onNodeWithContentDescription("输出设置").performClick()
        compose.onNodeWithText("30FPS").performClick()
        compose.onNodeWithText("1080x1920").performClick()
        // Lets the clicks' updates finish before the manager snapshot is taken.
        compose.waitForIdle()
        val meta = runBlocking { manager.snapshotMeta() }
        // Width and height become Float so that one list compares all three values.
        assertEquals(listOf(30f, 1080f, 1920f), listOf(meta.dstFps, meta.dstWidth.toFloat(), meta.dstHeight.toFloat()))
        compose.waitFor("second save") { storedMeta().contains("\"dstWidth\":1080,\"dstHeight\":1920,\"dstFps\":30.0") }

        // A touch outside the popup window dismisses it.
        val popup = popupWindows().last()
        popup.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        compose.onNodeWithText("30FPS").assertDoesNotExist()
    }

    @Test
    fun profilePanelShowsLicenceExpiryAndVersionAndCloses() {
        // A fixed epoch-millisecond expiry. The expected text formats it with SimpleDateFormat in
        // the default zone and locale.
        val expiry = 1_800_000_000_000L
        runBlocking { SessionManager.getInstance().saveSession(SessionInfo(licenseNo = "LIC-PROFILE", expirationTime = expiry)) }
        compose.setContent { LiveMainTopBar() }

        compose.onNodeWithContentDescription("菜单").performClick()
        compose.onNodeWithText("授权码：LIC-PROFILE").assertExists()
        compose.onNodeWithText("到期时间：" + SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(expiry))).assertExists()
        compose.onNodeWithText("版本：1.0.0").assertExists()
        compose.onNodeWithContentDescription("关闭").performClick()
        compose.onNodeWithText("授权码：LIC-PROFILE").assertDoesNotExist()
    }

    @Suppress("UNCHECKED_CAST")
    private fun popupWindows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        return global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
    }
}
