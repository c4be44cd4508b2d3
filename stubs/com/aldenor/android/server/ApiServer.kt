// Replacement of the app's API server (outside code, GUIDE "The API server"): a loopback HTTP server
// keeping its state in a Store seeded from server-data.json; each endpoint is a handler doing the work
// from the request. Tests: `ApiServer.shared.port` (started once per class loader, as ApiFactory
// reads its host once) and `reset()` to reseed, or `ApiServer().start()` / `stop()`; then point
// key_base_host at "http://127.0.0.1:$port/". Standalone: main([port]).
package com.aldenor.android.server

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors

/** An answer with this status_code and message instead of data. */
class ApiError(val code: Int, message: String, val httpStatus: Int = 200) : Exception(message)

/** What a handler reads: query and form parameters (joined), headers, the body's bytes. */
class ApiRequest(val method: String, val path: String, val params: Map<String, List<String>>,
                 private val headers: Map<String, List<String>>, val body: ByteArray = ByteArray(0)) {
    fun param(name: String): String? = params[name]?.firstOrNull()
    fun require(name: String): String = param(name)?.takeIf { it.isNotEmpty() }
        ?: throw ApiError(400, "missing parameter $name", 400)
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
}

/** Fills the data fields of the answer (snake_case) from the request and the store. */
typealias Handler = (ApiRequest, Store) -> JsonObject

class ApiServer(store: Store = Store.seeded()) {
    var store = store
        private set
    var port = 0
        private set
    /** "METHOD /path" to handler; each endpoint group adds its own. */
    private val routes: Map<String, Handler> = AppEndpoints.routes + AccountEndpoints.routes + MaterialEndpoints.routes + UserEndpoints.routes +
        SettingEndpoints.routes + MyMusicEndpoints.routes + FeedEndpoints.routes + ProfileEndpoints.routes + VibeEndpoints.routes + SearchEndpoints.routes + ArtistEndpoints.routes + PlayingEndpoints.routes + CommentEndpoints.routes +
        MockEndpoints.routes + CollectionEndpoints.routes + ShareEndpoints.routes + LyricPosterEndpoints.routes
    private var server: HttpServer? = null

    /** Listens on 127.0.0.1 ([port] 0 = a free one) and returns the port. */
    @JvmOverloads
    fun start(port: Int = 0): Int {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        this.server = server
        this.port = server.address.port
        return this.port
    }

    /** Back to the data file's state. */
    fun reset() {
        store = Store.seeded()
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val bytes = exchange.requestBody.readBytes()
        val body = bytes.toString(Charsets.UTF_8)
        val form = if (exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true) body else ""
        val request = ApiRequest(exchange.requestMethod, exchange.requestURI.path,
            parse(exchange.requestURI.rawQuery) + parse(form), exchange.requestHeaders, bytes)
        if (request.path.startsWith(PassportEndpoints.PREFIX)) {
            val answer = store.let { s -> synchronized(s) { PassportEndpoints.answer(request, s, exchange.responseHeaders) } }
            return send(exchange, 200, answer)
        }
        if (request.method == "GET" && request.path.startsWith(MyMusicEndpoints.MEDIA_PATH)) {
            val file = synchronized(store) { MyMusicEndpoints.media(request.path, store) }
            exchange.responseHeaders.add("Content-Type", "audio/wav")
            exchange.sendResponseHeaders(if (file == null) 404 else 200, file?.size?.toLong() ?: -1)
            file?.let { exchange.responseBody.write(it) }
            return
        }
        if (request.method == "GET" && request.path.startsWith(LyricPosterEndpoints.FILE_PATH)) {
            val bytes = LyricPosterEndpoints.file(request.path)
            exchange.responseHeaders.add("Content-Type", "image/png")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
            return
        }
        val handler = routes["${request.method} ${request.path}"] ?: MockEndpoints.handler(request)
        val json = JsonObject()
        var httpStatus = 200
        try {
            handler ?: throw ApiError(404, "no endpoint ${request.method} ${request.path}", 404)
            store.let { s -> synchronized(s) { handler(request, s) } }.entrySet().forEach { json.add(it.key, it.value) }
            json.addProperty("status_code", 0)
            json.add("status_info", statusInfo("success"))
        } catch (e: ApiError) {
            httpStatus = e.httpStatus
            json.addProperty("status_code", e.code)
            json.add("status_info", statusInfo(e.message ?: ""))
        }
        send(exchange, httpStatus, json)
    }

    private fun send(exchange: HttpExchange, httpStatus: Int, json: JsonObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(httpStatus, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun statusInfo(message: String) = JsonObject().apply {
        addProperty("now", System.currentTimeMillis() / 1000)
        addProperty("status_msg", message)
        addProperty("log_id", UUID.randomUUID().toString().replace("-", ""))
    }

    private fun parse(encoded: String?): Map<String, List<String>> =
        (encoded ?: "").split('&').filter { it.isNotEmpty() }.map { pair ->
            val parts = pair.split('=', limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }.groupBy({ it.first }, { it.second })

    companion object {
        @JvmStatic
        val shared: ApiServer by lazy { ApiServer().apply { start() } }

        @JvmStatic
        fun main(args: Array<String>) {
            val port = ApiServer().start(args.firstOrNull()?.toInt() ?: 0)
            println("API server on http://127.0.0.1:$port/")
        }
    }
}
