/*
 * Drives the licence registration screen against a local LicenceServer whose URL reaches the app
 * through a system property. Each test types a licence, or none, taps the bind button and waits
 * for one exact toast. The tests then check what the server received and that the saved session is
 * unchanged. Setup starts the server, sets the property and composes the route. Teardown stops the
 * server and clears the property, so later tests read no stale URL.
 */
package app.ui.livesrc

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.audio.service.SessionManager
import app.device.CloudManager
import cloud.LicenceServer
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AccountRegisterRouteTest {
    @get:Rule val compose = createComposeRule()
    private val server = LicenceServer()

    @Before
    fun startServer() {
        server.start()
        System.setProperty(CloudManager.SERVER_URL_SETTING, server.url)
        compose.setContent { AccountRegisterRoute() }
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty(CloudManager.SERVER_URL_SETTING)
    }

    /**
     * An empty licence skips typing, so the field stays blank. The wait fails after 20 seconds if
     * the latest toast never matches exactly.
     */
    private fun register(licence: String, toast: String) {
        if (licence.isNotEmpty()) compose.onNode(hasSetTextAction()).performTextInput(licence)
        compose.onNodeWithText("绑定许可证").performClick()
        // The answer comes back to the main looper, which the wait must run.
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == toast }
    }

    @Test
    fun emptyLicenceIsNotSent() {
        register("", "请输入正确的许可证号")
        // The server received nothing, so the empty input was rejected before any request was
        // sent.
        assertTrue(server.received.isEmpty())
    }

    @Test
    fun refusedLicenceShowsTheServersMessageAndSavesNoSession() {
        // Takes a snapshot of the session first, so the comparison at the end proves that a
        // refused licence writes nothing.
        val before = runBlocking { SessionManager.getInstance().loadSession() }

        register("LIC-42", "许可证[LIC-42]未通过验证")

        // single() also fails if more than one request was sent.
        val sent = JsonParser.parseString(server.received.single()).asJsonObject
        assertEquals("LIC-42", sent["licenseNo"].asString)
        // Besides the licence, the request carries device and OS details taken from the running
        // environment.
        assertEquals("robolectric", sent["deviceModel"].asString)
        assertEquals("Android", sent["osName"].asString)
        assertTrue(sent["osVersion"].asString.startsWith("Android "))
        assertEquals(before, runBlocking { SessionManager.getInstance().loadSession() })
    }

    @Test
    fun noServerAnswering() {
        // Binding port 0 gets a free port. Closing the socket at once leaves a port with nothing
        // listening, so the connection attempt fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        // Overrides the URL that setup pointed at the running server.
        System.setProperty(CloudManager.SERVER_URL_SETTING, "ws://127.0.0.1:$closedPort/ws")

        register("LIC-42", "发送请求到云服务失败,请检查网络连接")
    }
}
