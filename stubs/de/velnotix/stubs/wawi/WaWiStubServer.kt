/*
 * WaWiStubServer: a stand-in for the WaWi backend, which can't be had here.
 *
 * A small in-process HTTP server (JDK com.sun.net.httpserver + Gson) that answers the endpoints the MDE app calls
 * (see de.velnotix.shared.wawi.WaWiApiService) from in-memory data loaded from stubs/wawi-seed.json. The calls change
 * that data (a receipt raises stock, a pick lowers what is open, ...). It listens on this machine only (127.0.0.1).
 *
 * Use in tests:  val server = WaWiStubServer.start(0); System.setProperty("wawi.baseUrl", server.baseUrl); ... server.stop()
 * Start by hand: main(args) listens on port 18086 (or args[0]).
 *
 * Routes: each screen area keeps its endpoints in its own file as an `object XyzRoutes : Routes` and is listed once in
 * ALL_ROUTES below. A route is `server.route("POST", "mde/picking/lists/{id}/start") { call -> ... }`; the path is
 * relative to /api/, `{name}` matches one path segment (read it with call.path("name")). Paths under `public/` need no
 * token; every other path answers 401 without a valid `Authorization: Bearer <accessToken>`.
 * Handlers run one at a time (under the state lock) and return a Reply: ok(...) for 200 {success:true,...},
 * fail(error) for the business refusal 200 {success:false,error}, reply(status, ...) for anything else.
 */
package de.velnotix.stubs.wawi

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.ToNumberPolicy
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** One screen area's endpoints. Add the object to ALL_ROUTES. */
interface Routes {
    fun register(server: WaWiStubServer)
}

/** Every area's routes, registered at start. */
val ALL_ROUTES: List<Routes> = listOf(
    AuthRoutes,
    DeviceRoutes,
    WarehouseRoutes,
    PickRoutes,
    StockRoutes,
    PackRoutes,
    ReturnRoutes,
    ArticleRoutes,
)

/** What a handler returns: HTTP status and a JSON body (any Gson-serialisable value; maps keep their key order). */
class Reply(val status: Int, val body: Any?)

fun ok(vararg fields: Pair<String, Any?>): Reply = Reply(200, linkedMapOf<String, Any?>("success" to true).apply { putAll(fields) })
fun fail(error: String, vararg fields: Pair<String, Any?>): Reply =
    Reply(200, linkedMapOf<String, Any?>("success" to false, "error" to error).apply { putAll(fields) })
fun reply(status: Int, vararg fields: Pair<String, Any?>): Reply = Reply(status, linkedMapOf(*fields))

class WaWiStubServer private constructor(val state: StubState, port: Int) {

    private class Route(val method: String, val template: String, val regex: Regex, val names: List<String>, val handler: (Call) -> Reply)

    private val routes = mutableListOf<Route>()
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/api/"

    /** Registers a handler for METHOD and a path template relative to /api/ (e.g. "mde/returns/{id}/photo"). */
    fun route(method: String, path: String, handler: (Call) -> Reply) {
        val names = mutableListOf<String>()
        val pattern = path.trim('/').split('/').joinToString("/") { seg ->
            if (seg.startsWith("{") && seg.endsWith("}")) { names += seg.substring(1, seg.length - 1); "([^/]+)" } else Regex.escape(seg)
        }
        routes += Route(method.uppercase(), path.trim('/'), Regex(pattern), names, handler)
    }

    private val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "wawi-stub").apply { isDaemon = true } }

    fun stop() {
        http.stop(0)
        pool.shutdown()
    }

    /** Lets every access token expire now, so the app's refresh path runs on its next call. */
    fun expireAccessTokens() = synchronized(state) { state.sessions.values.forEach { it.expiresAt = 0 } }

    private fun handle(ex: HttpExchange) {
        val result = try {
            val full = ex.requestURI.rawPath
            if (!full.startsWith("/api/")) Reply(404, mapOf("success" to false, "error" to "not_found"))
            else {
                val path = full.removePrefix("/api/").trim('/')
                val method = ex.requestMethod.uppercase()
                val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                var match: Pair<Route, MatchResult>? = null
                var pathKnown = false
                for (r in routes) {
                    val m = r.regex.matchEntire(path) ?: continue
                    pathKnown = true
                    if (r.method == method) { match = r to m; break }
                }
                if (match == null) Reply(if (pathKnown) 405 else 404, mapOf("success" to false, "error" to "no route: $method /api/$path"))
                else {
                    val (r, m) = match
                    val params = r.names.zip(m.groupValues.drop(1).map { dec(it) }).toMap()
                    synchronized(state) {
                        val call = Call(this, state, method, r.template, path, params, query(ex.requestURI.rawQuery), ex, body)
                        if (!path.startsWith("public/") && call.session == null) {
                            Reply(401, mapOf("success" to false, "error" to "unauthorized", "message" to "Token fehlt oder ist abgelaufen"))
                        } else r.handler(call)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, mapOf("success" to false, "error" to (e.message ?: e.toString())))
        }
        val bytes = GSON.toJson(result.body ?: JsonObject()).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(result.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Serialises nulls too: the app's DTOs get every field they declare. */
        val GSON: Gson = GsonBuilder().serializeNulls().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

        /** Starts on 127.0.0.1:port (0 = a free port) with a fresh state from stubs/wawi-seed.json. */
        @JvmStatic
        fun start(port: Int = 0): WaWiStubServer {
            val server = WaWiStubServer(StubState.load(), port)
            ALL_ROUTES.forEach { it.register(server) }
            server.http.createContext("/") { server.handle(it) }
            server.http.executor = server.pool
            server.http.start()
            return server
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.firstOrNull()?.toInt() ?: 18086)
            println("WaWi stand-in listening on ${server.baseUrl}")
            Thread.currentThread().join() // the pool threads are daemons: keep the JVM running here
        }

        private fun dec(s: String) = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
        private fun query(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val i = it.indexOf('=')
                if (i < 0) URLDecoder.decode(it, "UTF-8") to "" else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
            }
    }
}

/** One request as a handler sees it. */
class Call(
    val server: WaWiStubServer,
    val state: StubState,
    val method: String,
    /** the registered template, e.g. "mde/returns/{id}/photo" */
    val template: String,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    private val exchange: HttpExchange,
    val rawBody: String,
) {
    fun path(name: String): String = params.getValue(name)
    fun query(name: String): String? = query[name]?.takeIf { it.isNotEmpty() }
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** The request body as a JSON object ({} when empty or not an object). */
    val json: JsonObject by lazy {
        runCatching { JsonParser.parseString(rawBody).takeIf { it.isJsonObject }?.asJsonObject }.getOrNull() ?: JsonObject()
    }

    /** The logged-in session from `Authorization: Bearer`, null when missing or expired. */
    val session: Session? by lazy {
        val token = header("Authorization")?.removePrefix("Bearer")?.trim()
        state.sessions[token]?.takeIf { it.expiresAt > System.currentTimeMillis() }
    }
    val tenantId: String get() = session?.tenantId ?: ""
    val user: User? get() = session?.let { s -> state.users.firstOrNull { it.id == s.userId } }

    /** The paired device from `X-Device-Token`, only when it belongs to the session's tenant. */
    val device: Device? by lazy {
        val token = header("X-Device-Token") ?: return@lazy null
        state.devices.firstOrNull { it.deviceToken == token && (session == null || it.tenantId == session!!.tenantId) }
    }

    /** Runs block with the paired device, or answers 403 device_token_required. */
    fun withDevice(block: (Device) -> Reply): Reply = device?.let(block)
        ?: reply(403, "success" to false, "error" to "device_token_required", "code" to "device_token_required",
            "message" to "Gerät ist nicht gekoppelt")

    /**
     * Idempotent writes: the first reply for (tenant, route, requestId) is kept and replayed on a repeat.
     * requestId null runs block every time.
     */
    fun once(requestId: String?, block: () -> Reply): Reply {
        if (requestId.isNullOrBlank()) return block()
        val key = "$tenantId|$method $template|${params.values.joinToString(",")}|$requestId"
        state.replies[key]?.let { return it }
        return block().also { if (it.status in 200..299) state.replies[key] = it }
    }

    // Body fields; several names may be given (the app sends some fields under other names than its DTOs declare).
    fun el(vararg names: String): JsonElement? = names.firstNotNullOfOrNull { n -> json.get(n)?.takeUnless { it is JsonNull } }
    fun str(vararg names: String): String? = el(*names)?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
    fun int(vararg names: String): Int? = el(*names)?.let { runCatching { it.asDouble.toInt() }.getOrNull() }
    fun double(vararg names: String): Double? = el(*names)?.let { runCatching { it.asDouble }.getOrNull() }
    fun bool(vararg names: String): Boolean? = el(*names)?.let { runCatching { it.asBoolean }.getOrNull() }
    fun array(vararg names: String): JsonArray = el(*names)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
    /** The body parsed into a class (e.g. one of the app's own request DTOs). */
    fun <T> body(type: Class<T>): T = WaWiStubServer.GSON.fromJson(json, type)
}

fun JsonElement.str(vararg names: String): String? = if (!isJsonObject) null else
    names.firstNotNullOfOrNull { n -> asJsonObject.get(n)?.takeUnless { it is JsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() } }
fun JsonElement.int(vararg names: String): Int? = str(*names)?.toDoubleOrNull()?.toInt()
fun JsonElement.double(vararg names: String): Double? = str(*names)?.toDoubleOrNull()
