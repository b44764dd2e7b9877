package io.fenteno.telemetry

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

/** Local OTLP collector: records every request and answers with [replies] (status, Retry-After) in turn, then 200. */
internal class CollectorStub(private val replies: List<Pair<Int, String?>> = emptyList()) : AutoCloseable {
    data class Received(val path: String, val authorization: String?, val body: String, val atMillis: Long)

    val requests = LinkedBlockingQueue<Received>()
    private val served = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            requests += Received(exchange.requestURI.path, exchange.requestHeaders.getFirst("Authorization"), body, System.currentTimeMillis())
            val (status, retryAfter) = replies.getOrElse(served.getAndIncrement()) { 200 to null }
            retryAfter?.let { exchange.responseHeaders.add("Retry-After", it) }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }

    val endpoint: String get() = "http://localhost:${server.address.port}"

    override fun close() = server.stop(0)
}
