package app.ui.livesrc

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.audio.service.SessionManager
import com.quavario.omegastudio.model.SessionInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class LiveProfileRouteTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun showsLicenceExpiryAndVersionAndCloses() {
        val expiry = 1_800_000_000_000L
        runBlocking { SessionManager.getInstance().saveSession(SessionInfo(licenseNo = "LIC-PROFILE", expirationTime = expiry)) }
        var closed = false
        compose.setContent { LiveProfileRoute(Offset.Zero, onDismiss = { closed = true }) }

        compose.onNodeWithText("授权码：LIC-PROFILE").assertExists()
        compose.onNodeWithText("到期时间：" + SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(expiry))).assertExists()
        compose.onNodeWithText("版本：1.0.0").assertExists()
        compose.onNodeWithContentDescription("关闭").performClick()
        assertTrue(closed)
    }
}
