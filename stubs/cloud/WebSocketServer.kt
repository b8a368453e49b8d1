// A bare WebSocket server (RFC 6455) on this machine, the ground of the cloud service's stand-in:
// one thread per connection; unfragmented text and binary messages go to onText and onBinary.
package cloud

import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import kotlin.concurrent.thread

open class WebSocketServer(port: Int = 0) {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val sockets = mutableListOf<Socket>()

    val port: Int get() = server.localPort

    /** One client's connection, to answer on. */
    class Connection(private val socket: Socket) {
        fun send(text: String) = write(0x1, text.toByteArray(Charsets.UTF_8))

        fun send(bytes: ByteArray) = write(0x2, bytes)

        @Synchronized
        internal fun write(opcode: Int, payload: ByteArray) {
            val out = socket.getOutputStream()
            out.write(0x80 or opcode)
            when {
                payload.size < 126 -> out.write(payload.size)
                payload.size < 65536 -> out.write(byteArrayOf(126, (payload.size shr 8).toByte(), payload.size.toByte()))
                else -> out.write(byteArrayOf(127, 0, 0, 0, 0) + ByteArray(4) { (payload.size shr (24 - 8 * it)).toByte() })
            }
            out.write(payload)
            out.flush()
        }
    }

    protected open fun onText(connection: Connection, text: String) {}

    protected open fun onBinary(connection: Connection, bytes: ByteArray) {}

    fun start() {
        thread(isDaemon = true, name = "WebSocketServer-$port") {
            while (true) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                synchronized(sockets) { sockets.add(socket) }
                thread(isDaemon = true) { try { serve(socket) } catch (e: IOException) { } finally { socket.close() } }
            }
        }
    }

    fun stop() {
        server.close()
        synchronized(sockets) { sockets.forEach { it.close() } }
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream().buffered())
        var key = ""
        while (true) {
            val line = readLine(input)
            if (line.isEmpty()) break
            if (line.startsWith("Sec-WebSocket-Key:", ignoreCase = true)) key = line.substringAfter(':').trim()
        }
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n" +
            "Connection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
        val connection = Connection(socket)
        while (true) {
            val first = input.read()
            if (first < 0) return
            val second = input.readUnsignedByte()
            val length = when (val n = second and 0x7f) {
                126 -> input.readUnsignedShort().toLong()
                127 -> input.readLong()
                else -> n.toLong()
            }
            val mask = ByteArray(if (second and 0x80 != 0) 4 else 0).also { input.readFully(it) }
            val payload = ByteArray(length.toInt()).also { input.readFully(it) }
            if (mask.isNotEmpty()) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            when (first and 0x0f) {
                0x1 -> onText(connection, String(payload, Charsets.UTF_8))
                0x2 -> onBinary(connection, payload)
                0x8 -> { connection.write(0x8, payload); return }
                0x9 -> connection.write(0xA, payload)
            }
        }
    }

    private fun readLine(input: DataInputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }
}
