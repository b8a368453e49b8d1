// Stand-in for the update hub, which can't be had: a plain JDK HTTP server on this machine that
// offers the package files of one folder. Each file's name gives its version number
// (<verNumber>.apk); a version's packageUrl points back here, and a GET on it serves the file.
// A missing folder is answered with an error code.
package hub

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class UpdateHub(private val folder: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}/hub"

    /** The address the app's hub setting (UpdateChecker.HUB_URL_SETTING) is pointed at. */
    val url get() = "$base/app/versions"

    init {
        server.createContext("/hub/app/versions") { ex -> ex.use { answerVersions(it) } }
        server.createContext("/hub/packages/") { ex -> ex.use { servePackage(it) } }
    }

    fun start(): UpdateHub = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answerVersions(ex: HttpExchange) {
        val appCode = ex.requestURI.query.orEmpty().split('&')
            .firstOrNull { it.startsWith("appCode=") }?.substringAfter('=').orEmpty()
        val files = folder.listFiles()
        val answer = if (files == null) {
            mapOf("errorCode" to "404", "errorMessage" to "no package folder ${folder.path}")
        } else {
            mapOf("errorCode" to "", "errorMessage" to "", "data" to files.mapNotNull { f ->
                f.nameWithoutExtension.toLongOrNull()?.let { ver ->
                    mapOf("appCode" to appCode, "verName" to "$ver", "verNumber" to ver,
                        "packageType" to f.extension, "packageUrl" to "$base/packages/${f.name}")
                }
            })
        }
        send(ex, 200, Gson().toJson(answer).toByteArray())
    }

    private fun servePackage(ex: HttpExchange) {
        val file = File(folder, ex.requestURI.path.substringAfterLast('/'))
        if (file.isFile) send(ex, 200, file.readBytes()) else send(ex, 404, ByteArray(0))
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
