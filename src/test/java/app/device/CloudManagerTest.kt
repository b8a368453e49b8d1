package app.device

import app.audio.service.SessionManager
import cloud.LicenceServer
import cloud.WebSocketServer
import cn.hutool.crypto.Mode
import cn.hutool.crypto.Padding
import cn.hutool.crypto.symmetric.AES
import com.quavario.omegastudio.model.SessionInfo
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CloudManagerTest {

    private fun <T : WebSocketServer> pointAt(server: T, url: String): T = server.also {
        it.start()
        System.setProperty(CloudManager.SERVER_URL_SETTING, url)
    }

    @After
    fun clearSetting() {
        System.clearProperty(CloudManager.SERVER_URL_SETTING)
    }

    @Test
    fun loginIsRefusedByTheLicenceServer() = runBlocking {
        val server = LicenceServer().let { pointAt(it, it.url) }
        SessionManager.getInstance().saveSession(SessionInfo(licenseNo = "LIC-1", endpointId = "ep-1", endpointKey = "0123456789abcdef"))

        val result = CloudManager.getInstance().requestAccountLogin()

        server.stop()
        assertEquals(414, result.code)
        assertEquals("终端[ep-1]未通过验证", result.msg)
        assertTrue(server.received.single().contains("\"endpointId\":\"ep-1\""))
    }

    @Test
    fun loginWithoutEndpointConnectsNowhere() = runBlocking {
        val server = LicenceServer().let { pointAt(it, it.url) }
        SessionManager.getInstance().saveSession(SessionInfo())

        val result = CloudManager.getInstance().requestAccountLogin()

        server.stop()
        assertEquals(301, result.code)
        assertTrue(server.received.isEmpty())
    }

    @Test
    fun encryptedPingIsAnsweredWithAnEncryptedPong() = runBlocking {
        val key = "0123456789abcdef"
        val aes = AES(Mode.ECB, Padding.PKCS5Padding, key.toByteArray())
        val pongs = LinkedBlockingQueue<String>()
        val server = object : WebSocketServer() {
            override fun onText(connection: Connection, text: String) {
                connection.send(aes.encrypt("{\"type\":3,\"data\":\"keep-7\"}"))
            }

            override fun onBinary(connection: Connection, bytes: ByteArray) {
                pongs.add(aes.decryptStr(bytes))
                connection.send("{\"type\":11,\"code\":1,\"msg\":\"pong read\"}")
            }
        }
        pointAt(server, "ws://127.0.0.1:${server.port}/ws")
        SessionManager.getInstance().saveSession(SessionInfo(licenseNo = "LIC-1", endpointId = "ep-1", endpointKey = key))

        CloudManager.getInstance().requestAccountLogin()

        server.stop()
        assertEquals("{\"type\":4,\"data\":\"keep-7\"}", pongs.poll(5, TimeUnit.SECONDS))
    }
}
