/*
 * Runs CloudManager's login over a WebSocket against servers started inside the test, found
 * through the system property named by SERVER_URL_SETTING, which the @After method clears. Server
 * frames are plain JSON text, or AES/ECB/PKCS5 bytes under the session's endpointKey for pings.
 * The tests expect a refused login to return 414, and a session without an endpoint to return 301
 * with no message sent. An encrypted type 3 ping must be answered with an encrypted type 4 pong
 * carrying the same data, and a second login's socket must survive the late close of the first.
 */
package app.device

import app.audio.service.SessionManager
import cloud.LicenceServer
import cn.hutool.crypto.Mode
import cn.hutool.crypto.Padding
import cn.hutool.crypto.symmetric.AES
import com.quavario.omegastudio.model.SessionInfo
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CloudManagerTest {

    private val key = "0123456789abcdef"
    /**
     * The same 16-byte key is saved below as the session's endpointKey, so each side can read what
     * the other encrypts.
     */
    private val aes = AES(Mode.ECB, Padding.PKCS5Padding, key.toByteArray())

    private fun pointAt(server: LicenceServer): LicenceServer = server.also {
        it.start()
        System.setProperty(CloudManager.SERVER_URL_SETTING, it.url)
    }

    /** A cloud server of the test's own on this machine: every request is upgraded to a WebSocket served by [listener]. */
    private fun serve(listener: WebSocketListener): MockWebServer = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(listener)
        }
        it.start()
        // The /ws path is arbitrary, because the dispatcher upgrades every request whatever its
        // path.
        System.setProperty(CloudManager.SERVER_URL_SETTING, "ws://${it.hostName}:${it.port}/ws")
    }

    @After
    fun clearSetting() {
        System.clearProperty(CloudManager.SERVER_URL_SETTING)
    }

    @Test
    fun loginIsRefusedByTheLicenceServer() = runBlocking {
        val server = pointAt(LicenceServer())
        SessionManager.getInstance().saveSession(SessionInfo(licenseNo = "LIC-1", endpointId = "ep-1", endpointKey = key))

        val result = CloudManager.getInstance().requestAccountLogin()

        server.stop()
        assertEquals(414, result.code)
        assertEquals("终端[ep-1]未通过验证", result.msg)
        // single() also fails if the server received more or fewer than one message, so the login
        // must send exactly one frame.
        assertTrue(server.received.single().contains("\"endpointId\":\"ep-1\""))
    }

    @Test
    fun loginWithoutEndpointConnectsNowhere() = runBlocking {
        val server = pointAt(LicenceServer())
        SessionManager.getInstance().saveSession(SessionInfo())

        val result = CloudManager.getInstance().requestAccountLogin()

        server.stop()
        assertEquals(301, result.code)
        // An empty received list shows the 301 comes back without any frame reaching the licence
        // server.
        assertTrue(server.received.isEmpty())
    }

    @Test
    fun encryptedPingIsAnsweredWithAnEncryptedPong() = runBlocking {
        val pongs = LinkedBlockingQueue<String>()
        val server = serve(object : WebSocketListener() {
            // The first text frame, the login, is answered with an encrypted type 3 ping.
            override fun onMessage(webSocket: WebSocket, text: String) {
                webSocket.send(aes.encrypt("{\"type\":3,\"data\":\"keep-7\"}").toByteString())
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                pongs.add(aes.decryptStr(bytes.toByteArray()))
                webSocket.send("{\"type\":11,\"code\":1,\"msg\":\"pong read\"}")
            }
        })
        SessionManager.getInstance().saveSession(SessionInfo(licenseNo = "LIC-1", endpointId = "ep-1", endpointKey = key))

        CloudManager.getInstance().requestAccountLogin()

        server.shutdown()
        // poll waits at most 5 s, so a missing pong fails as null instead of hanging; keep-7 must
        // come back unchanged under type 4.
        assertEquals("{\"type\":4,\"data\":\"keep-7\"}", pongs.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun anEarlierSocketsLateCloseLeavesTheNewLoginConnected() = runBlocking {
        // Sockets are kept in connection order, so index 1 is the second login's socket. The list
        // is synchronized because the server calls onOpen on its own threads.
        val sockets = Collections.synchronizedList(mutableListOf<WebSocket>())
        val pongs = LinkedBlockingQueue<Pair<Int, String>>()
        val server = serve(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sockets.add(webSocket)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                webSocket.send("{\"type\":11,\"code\":1,\"msg\":\"refused\"}")
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                pongs.add(sockets.indexOf(webSocket) to aes.decryptStr(bytes.toByteArray()))
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Delays the server's half of each close by 400 ms on a separate thread, so the
                // first socket's close completes late.
                Thread { Thread.sleep(400); webSocket.close(1000, null) }.start()
            }
        })
        SessionManager.getInstance().saveSession(SessionInfo(licenseNo = "LIC-1", endpointId = "ep-1", endpointKey = key))

        assertEquals(414, CloudManager.getInstance().requestAccountLogin().code)
        assertEquals(414, CloudManager.getInstance().requestAccountLogin().code)
        // Gives the first socket's delayed close time to finish before the server pings the second
        // socket.
        Thread.sleep(1000)
        sockets[1].send(aes.encrypt("{\"type\":3,\"data\":\"keep-8\"}").toByteString())

        val pong = pongs.poll(5, TimeUnit.SECONDS)
        server.shutdown()
        assertEquals(1 to "{\"type\":4,\"data\":\"keep-8\"}", pong)
        // Exactly two upgrades: the pong must come from the second socket, with no third
        // connection made.
        assertEquals(2, server.requestCount)
    }
}
