package com.lorvemex.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

/**
 * Stand-in for the SDK maker's config and reporting servers, which can't be had here: a small HTTP
 * server on 127.0.0.1 (ephemeral port) that serves the files of root for GET and records the
 * bodies POSTed to it. Tests and the example point the SDK at it with the system property
 * lorvemex.cdnUrl, and name it in their config files for metrics, werror and the scanning script.
 */
class StubServer(private val root: File) : AutoCloseable {
    /**
     * (path, body) of every POST received, in arrival order.
     */
    val posts: MutableList<Pair<String, String>> = Collections.synchronizedList(ArrayList())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val path = it.requestURI.path
                if (it.requestMethod == "POST") {
                    posts.add(path to it.requestBody.readBytes().decodeToString())
                    it.sendResponseHeaders(200, -1)
                } else {
                    val file = File(root, path).canonicalFile
                    if (file.isFile && file.path.startsWith(root.canonicalPath)) {
                        val bytes = file.readBytes()
                        it.sendResponseHeaders(200, bytes.size.toLong())
                        it.responseBody.write(bytes)
                    } else {
                        it.sendResponseHeaders(404, -1)
                    }
                }
            }
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }
}
