// Stand-in for the cloud service that binds and checks the licence (CloudManager's
// wss://relay.example/ws), which can't be had: a WebSocket server on this machine (okhttp's
// MockWebServer upgrading every request) that reads the app's text JSON messages and always
// refuses. A registration (type 10) and a login (type 11) each get an answer of the same type with
// a non-zero code and a message of its own; nothing is ever bound or granted. Start:
// LicenceServer(port).apply { start() }, then point the setting CloudManager.SERVER_URL_SETTING
// ("omegastudio.cloud.url") at its url.
package cloud

import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress

class LicenceServer(private val port: Int = 0) : WebSocketListener() {
    private val gson = Gson()
    private val server = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(this@LicenceServer)
        }
    }

    /** The address to point the app's setting at. */
    val url: String get() = "ws://127.0.0.1:${server.port}/ws"

    /** Every text message received, oldest first. */
    val received = mutableListOf<String>()

    fun start() = server.start(InetAddress.getLoopbackAddress(), port)

    fun stop() = server.shutdown()

    override fun onMessage(webSocket: WebSocket, text: String) {
        synchronized(received) { received.add(text) }
        val request = try { gson.fromJson(text, JsonObject::class.java) } catch (e: Exception) { return }
        val answer = when (request.get("type")?.asInt) {
            10 -> mapOf("type" to 10, "code" to 403, "msg" to "许可证[${request.get("licenseNo")?.asString}]未通过验证")
            11 -> mapOf("type" to 11, "code" to 403, "msg" to "终端[${request.get("endpointId")?.asString}]未通过验证")
            else -> return
        }
        webSocket.send(gson.toJson(answer))
    }

    // A close from the app is answered, which ends the connection: until then stop() waits on it.
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
    }
}
