package dev.brivavan.tsundoku.tv

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A web server on 127.0.0.1 for tests: each path answers with its (status, body). */
class LocalServer(routes: Map<String, Pair<Int, ByteArray>>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val (status, body) = routes[exchange.requestURI.path] ?: (404 to ByteArray(0))
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    val origin = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    companion object {
        /** An origin on 127.0.0.1 where nothing listens. */
        fun dead(): String = java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { "http://127.0.0.1:${it.localPort}" }
    }
}
