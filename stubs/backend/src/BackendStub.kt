// Stand-in for the app's backend (not the real server): HTTP server, routing, start-up.
// Plain JDK HttpServer + org.json; every answer comes from the in-memory StubState.
package com.belneto.whatsappcompanion.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/** An error answer: status, JSON body and extra headers. Thrown by handlers, written by the server. */
class ApiError(val status: Int, val body: JSONObject, val headers: Map<String, String> = emptyMap()) :
    RuntimeException(body.toString())

/** Fails with `{"error": code, "code": code, "message": message}` plus any [extra] fields. */
fun fail(status: Int, code: String, message: String = code, extra: JSONObject? = null): Nothing {
    val body = JSONObject().put("error", code).put("code", code).put("message", message)
    extra?.keySet()?.forEach { body.put(it, extra.get(it)) }
    throw ApiError(status, body)
}

fun chatNotFound(): Nothing =
    throw ApiError(404, JSONObject().put("error", "Chat not found").put("code", "chat_not_found").put("message", "Chat not found"))

class Resp(
    val status: Int,
    val body: ByteArray,
    val contentType: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
)

fun ok(json: JSONObject, status: Int = 200) = Resp(status, json.toString().toByteArray(UTF_8))

/** One request as handlers see it. */
class Req(
    val method: String,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    private val raw: ByteArray,
    private val headerLookup: (String) -> String?,
) {
    var user: User? = null
    val me: User get() = user ?: fail(401, "unauthorized")
    val body: JSONObject by lazy {
        val text = String(raw, UTF_8)
        if (text.isBlank()) JSONObject() else try {
            JSONObject(text)
        } catch (e: JSONException) {
            fail(400, "invalid_json", "Request body is not a JSON object")
        }
    }

    fun param(name: String): String = params.getValue(name)
    fun header(name: String): String? = headerLookup(name)
    fun queryParam(name: String): String? = query[name]?.takeIf { it.isNotBlank() }
    fun queryInt(name: String, default: Int, min: Int, max: Int): Int =
        (queryParam(name)?.toIntOrNull() ?: default).coerceIn(min, max)
    fun queryFlag(name: String): Boolean = queryParam(name)?.lowercase() in setOf("1", "true", "yes")
}

/** Text value of [key], or null when absent, JSON null or blank. */
fun JSONObject.str(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null

/** Boolean value of [key], or null when absent or JSON null. */
fun JSONObject.bool(key: String): Boolean? = if (has(key) && !isNull(key)) optBoolean(key) else null

class Router {
    class Route(val method: String, val parts: List<String>, val auth: Boolean, val handler: (Req) -> Resp)

    private val routes = ArrayList<Route>()

    fun add(method: String, pattern: String, auth: Boolean, handler: (Req) -> Resp) {
        routes += Route(method, pattern.trim('/').split('/'), auth, handler)
    }

    fun get(pattern: String, auth: Boolean = true, handler: (Req) -> Resp) = add("GET", pattern, auth, handler)
    fun post(pattern: String, auth: Boolean = true, handler: (Req) -> Resp) = add("POST", pattern, auth, handler)
    fun put(pattern: String, auth: Boolean = true, handler: (Req) -> Resp) = add("PUT", pattern, auth, handler)
    fun patch(pattern: String, auth: Boolean = true, handler: (Req) -> Resp) = add("PATCH", pattern, auth, handler)
    fun delete(pattern: String, auth: Boolean = true, handler: (Req) -> Resp) = add("DELETE", pattern, auth, handler)

    fun find(method: String, segments: List<String>): Pair<Route, Map<String, String>>? {
        for (route in routes) {
            if (route.method != method || route.parts.size != segments.size) continue
            val params = HashMap<String, String>()
            var matched = true
            for ((pattern, value) in route.parts.zip(segments)) {
                if (pattern.startsWith("{") && pattern.endsWith("}")) {
                    params[pattern.substring(1, pattern.length - 1)] = value
                } else if (pattern != value) {
                    matched = false
                    break
                }
            }
            if (matched) return route to params
        }
        return null
    }
}

/** The stand-in server. Tests start it in-process on a free port (port 0). */
class BackendStub(port: Int = 0, seed: JSONObject? = null) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val pool: ExecutorService = Executors.newFixedThreadPool(8)
    private val router = Router()

    val baseUrl: String = "http://127.0.0.1:${server.address.port}"
    val state = StubState(baseUrl)

    init {
        if (seed != null) state.applySeed(seed)
        state.prepareInstaller()
        router.authRoutes(state)
        router.accountRoutes(state)
        router.chatRoutes(state)
        router.mediaAssistantRoutes(state)
        router.migrationBotUpdateRoutes(state)
        server.executor = pool
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start() {
        server.start()
    }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
        state.scheduler.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val resp = try {
            exchange.requestBody.use { input -> dispatch(exchange, input.readAllBytes()) }
        } catch (e: ApiError) {
            Resp(e.status, e.body.toString().toByteArray(UTF_8), headers = e.headers)
        } catch (e: JSONException) {
            Resp(400, JSONObject().put("error", "invalid_request").put("message", e.message).toString().toByteArray(UTF_8))
        } catch (e: Exception) {
            e.printStackTrace()
            Resp(500, JSONObject().put("error", "internal_error").put("message", e.toString()).toString().toByteArray(UTF_8))
        }
        try {
            exchange.responseHeaders.set("Content-Type", resp.contentType)
            resp.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
            val noBody = resp.body.isEmpty() || exchange.requestMethod == "HEAD"
            exchange.sendResponseHeaders(resp.status, if (noBody) -1 else resp.body.size.toLong())
            if (!noBody) exchange.responseBody.use { it.write(resp.body) }
        } catch (e: Exception) {
            // The client went away; nothing to do.
        } finally {
            exchange.close()
        }
    }

    private fun dispatch(exchange: HttpExchange, raw: ByteArray): Resp {
        val uri = exchange.requestURI
        val segments = (uri.rawPath ?: "/").split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, UTF_8) }
        val method = if (exchange.requestMethod == "HEAD") "GET" else exchange.requestMethod
        val (route, params) = router.find(method, segments)
            ?: fail(404, "not_found", "No route for ${exchange.requestMethod} ${uri.rawPath}")
        val req = Req(method, uri.rawPath, params, parseQuery(uri.rawQuery), raw) { exchange.requestHeaders.getFirst(it) }
        return synchronized(state) {
            if (route.auth) req.user = state.authenticate(exchange.requestHeaders.getFirst("Authorization"))
            route.handler(req)
        }
    }

    private fun parseQuery(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return raw.split('&').filter { it.isNotEmpty() }.associate { pair ->
            val name = pair.substringBefore('=')
            val value = if (pair.contains('=')) pair.substringAfter('=') else ""
            URLDecoder.decode(name, UTF_8) to URLDecoder.decode(value, UTF_8)
        }
    }
}

fun log(message: String) {
    println("[stub] $message")
    System.out.flush()
}

/** `args[0]` port (default 8787), optional `args[1]` seed JSON file. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8787
    val seed = args.getOrNull(1)?.let { JSONObject(File(it).readText()) }
    val stub = BackendStub(port, seed)
    stub.start()
    val base = stub.baseUrl
    log("backend stand-in listening on $base (127.0.0.1 only)")
    log("control endpoints (no auth):")
    log("  POST $base/stub/qr/{loginId}/approve          body {\"email\"?}   approve a desktop QR sign-in")
    log("  POST $base/stub/qr/{loginId}/deny                               deny a desktop QR sign-in")
    log("  POST $base/stub/whatsapp/{sessionId}/confirm-pairing            the phone enters the pairing code")
    log("  POST $base/stub/chats                          body {\"email\"|\"user\", \"title\", \"session_id\"?, \"channel_type\"?, \"chat_type\"?, \"phone_e164\"?, \"peer_email\"?}")
    log("  POST $base/stub/chats/{chatId}/incoming        body {\"text\", \"sender_name\"?, \"message_type\"?, \"payload\"?, \"media_base64\"?, \"mime_type\"?, \"email\"?}")
    log("  POST $base/stub/chats/{chatId}/read            body {\"email\"?}   the peer reads outgoing messages")
    log("  POST $base/stub/users/{email}/revoke                            revoke all keys (401 X-Auth-Revoked)")
    log("  GET  $base/stub/google/authorize?redirect_uri=&state=&code_challenge=&login_hint=")
    log("  GET  $base/stub/state                                           JSON dump of the state")
    log("update feed: $base/desktop/latest-windows.json")
    val stopped = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread {
        stub.stop()
        stopped.countDown()
    })
    stopped.await()
}
