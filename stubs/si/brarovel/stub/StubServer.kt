// Stand-in for the app's backend (the brarovel API and web files), used by tests and the start; not
// part of the app.
package si.brarovel.stub

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.serializer

/**
 * In-memory replacement of the app's backend, written from the app's calls.
 * Everything under `/api` is the JSON API; other paths are "web" files
 * (PDFs, images, the APK, uploaded bytes).
 *
 * Use from tests (one server per JVM, shared by all tests):
 * ```
 * val server = StubServer.shared   // started on first use, on a free loopback port
 * server.reset()                   // in @Before: every collection back to the seed
 * server.baseUrl                   // "http://127.0.0.1:<port>/api"; server.webUrl without "/api"
 * ```
 * or `StubServer(port).start()` / `stop()` for a private one; `main()` starts one on port 8080.
 *
 * Seeded accounts (restored by [reset]):
 * | role     | id | e-mail              | password    | name        |
 * |----------|----|---------------------|-------------|-------------|
 * | ADMIN    | u1 | admin@brarovel.si   | admin1234   | Ana Kovač   |
 * | STAFF    | u2 | ekipa@brarovel.si   | ekipa1234   | Luka Novak  |
 * | CUSTOMER | u3 | stranka@brarovel.si | stranka1234 | Maja Horvat |
 * The customer belongs to client `c1` (same name, e-mail and phone).
 *
 * Feature areas: each lives in its own file as `internal fun StubServer.<area>Routes()`, called
 * once from the constructor (see the list in `init`). An area registers its routes with
 * [get]/[post]/[patch]/[put]/[delete] (JSON, paths relative to `/api`) or [raw] (any bytes, absolute
 * path), keeps its records in [table]s, and seeds them in [onReset]:
 * ```
 * internal fun StubServer.calendarRoutes() {
 *     val entries = table<JsonObject>("calendarEntries")
 *     onReset { entries["e1"] = obj("id" to "e1", "title" to "Vaja", "date" to LocalDate.now(clock)) }
 *     get("/calendar-entries") { requireTeam(); entries.values.toList() }
 *     delete("/calendar-entries/{id}") { requireTeam(); entries.remove(param("id")) ?: notFound(); Unit }
 * }
 * ```
 * Handlers run one at a time (under one lock), so areas may read and change each other's tables
 * freely; an area that others read can offer a typed accessor, e.g.
 * `internal val StubServer.bookings get() = table<JsonObject>("bookings")`.
 */
class StubServer(port: Int = 0) {
    private val loopback = InetAddress.getByName("127.0.0.1")
    /**
     * The port the app talks to. Each connection goes to [http], or, when its first request is
     * for [SOCKET_IO_PATH], to the chat's socket.io server at [socketIoPort]: the app reaches both
     * through the one origin of its `Api.baseUrl`.
     */
    private val front = ServerSocket(port, 50, loopback)
    private val http: HttpServer = HttpServer.create(InetSocketAddress(loopback, 0), 0)
    private val executor: ExecutorService =
        Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
    private val stoppers = mutableListOf<() -> Unit>()

    val port: Int get() = front.localPort
    /** The app's `Api.baseUrl` for this server. */
    val baseUrl: String = "http://127.0.0.1:${front.localPort}/api"
    /** Port of the socket.io server on this machine that takes [SOCKET_IO_PATH] (set by the chat area). */
    @Volatile var socketIoPort: Int? = null
    /** The app's `Api.webUrl` (origin root) for this server. */
    val webUrl: String = baseUrl.removeSuffix("/api")

    /** Logs every request to stdout (on for `main`). */
    @Volatile var verbose = false
    /** Connections being forwarded; dropped when the server becomes unreachable (the app keeps idle ones). */
    private val connections: MutableSet<Socket> = java.util.Collections.synchronizedSet(HashSet())
    /** False drops every connection, as if the server couldn't be reached; [reset] sets it back. */
    @Volatile var reachable = true
        set(value) {
            field = value
            if (!value) synchronized(connections) { connections.forEach { runCatching { it.close() } } }
        }
    /** "METHOD /path" of every request served since [reset]. */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** Same tolerance as the app's `Api.json`; nulls are written out. */
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        coerceInputValues = true
    }

    /** Guards all state: every handler and [reset] run while holding it. */
    val lock = Any()

    /** Time as the server sees it; tests may fix it. [reset] goes back to the system clock. */
    var clock: Clock = Clock.systemUTC()
    fun now(): Instant = clock.instant()

    // ---- Shared in-memory data ---------------------------------------------------------------

    val users = LinkedHashMap<String, StubUser>()
    val clients = LinkedHashMap<String, StubClient>()
    /** Bearer token → user id. */
    val tokens = HashMap<String, String>()

    private val tables = LinkedHashMap<String, MutableMap<String, Any>>()
    private val seeders = mutableListOf<() -> Unit>()
    private val webFiles = HashMap<String, StoredFile>()
    private val uploads = table<Upload>("uploads")
    private var seq = 100
    private val random = SecureRandom()

    /**
     * The collection called [name] (created on first use, same instance afterwards, emptied by
     * [reset]). Areas that share a table must agree on [T]; wire-shaped [JsonObject]s or an area's
     * own classes both work.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> table(name: String): MutableMap<String, T> =
        tables.getOrPut(name) { LinkedHashMap() } as MutableMap<String, T>

    /** Registers seeding code, run (in registration order, after the users) by every [reset]. */
    fun onReset(seed: () -> Unit) {
        seeders += seed
    }

    /** A fresh id: [prefix] + a number unique until the next [reset]. */
    fun newId(prefix: String): String = "$prefix${++seq}"

    /** A random URL-safe string (tokens, session ids, upload keys). */
    fun randomToken(bytes: Int = 24): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    /** Empties every collection and seeds the initial data again. */
    fun reset(): Unit = synchronized(lock) {
        tables.values.forEach { it.clear() }
        users.clear()
        clients.clear()
        tokens.clear()
        seq = 100
        clock = Clock.systemUTC()
        reachable = true
        log.clear()
        seedUsers()
        seeders.forEach { it() }
    }

    private fun seedUsers() {
        val at = Instant.parse("2025-01-15T09:00:00Z")
        clients[CUSTOMER_CLIENT_ID] = StubClient(
            CUSTOMER_CLIENT_ID, "Maja Horvat", CUSTOMER_EMAIL, "041 333 333", createdAt = at,
        )
        listOf(
            StubUser(
                ADMIN_ID, ADMIN_EMAIL, ADMIN_PASSWORD, "Ana Kovač", StubUser.Role.ADMIN,
                phone = "041 111 111", createdAt = at,
            ),
            StubUser(
                STAFF_ID, STAFF_EMAIL, STAFF_PASSWORD, "Luka Novak", StubUser.Role.STAFF,
                phone = "041 222 222", createdAt = at,
            ),
            StubUser(
                CUSTOMER_ID, CUSTOMER_EMAIL, CUSTOMER_PASSWORD, "Maja Horvat", StubUser.Role.CUSTOMER,
                phone = "041 333 333", clientId = CUSTOMER_CLIENT_ID, createdAt = at,
            ),
        ).forEach { users[it.id] = it }
    }

    // ---- Users and tokens --------------------------------------------------------------------

    fun userByEmail(email: String): StubUser? {
        val key = email.trim().lowercase()
        return users.values.firstOrNull { it.email == key }
    }

    /** A new bearer token for [userId] (also lets tests sign in without `/auth/login`). */
    fun issueToken(userId: String): String = randomToken().also { tokens[it] = userId }

    fun revokeTokens(userId: String) {
        tokens.values.removeAll { it == userId }
    }

    /** The active user behind [token], or null when the token is unknown or refused. */
    fun userForToken(token: String): StubUser? =
        tokens[token]?.let(users::get)?.takeIf { it.isActive }

    /** Accounts whose deletion grace period has run out disappear, with their tokens. */
    private fun purgeDeletedUsers() {
        val now = now()
        users.values.filter { it.deleteAfter?.let { at -> !at.isAfter(now) } == true }.forEach {
            users.remove(it.id)
            revokeTokens(it.id)
        }
    }

    // ---- Files -------------------------------------------------------------------------------

    /** Serves fixed bytes at the web [path] (outside `/api`, e.g. "/android/brarovel.apk"); kept by [reset]. */
    fun webFile(path: String, contentType: String, bytes: ByteArray) {
        synchronized(lock) { webFiles[path] = StoredFile(contentType, bytes) }
    }

    /**
     * A storage slot, like a presigned URL: the client PUTs bytes to `uploadUrl` (no auth), and
     * anyone GETs them back from `url`. Emptied by [reset].
     */
    fun newUpload(): Upload {
        val key = randomToken(12)
        return Upload(key, "$webUrl/storage/$key", "$webUrl/storage/$key").also { uploads[key] = it }
    }

    fun upload(key: String): Upload? = uploads[key]

    // ---- Routing -----------------------------------------------------------------------------

    private class Route(
        val method: String,
        val pattern: String,
        val regex: Regex,
        val params: List<String>,
        val handler: (Call) -> Reply,
    )

    private val routes = mutableListOf<Route>()

    /** Registers a JSON endpoint; [pattern] is relative to `/api`, e.g. "/bookings/{id}". */
    fun <T> route(method: String, pattern: String, serializer: KSerializer<T>, handler: Call.() -> T) {
        raw(method, "/api$pattern") {
            val result = handler()
            Reply(status, JSON_TYPE, json.encodeToString(serializer, result).toByteArray())
        }
    }

    inline fun <reified T> get(pattern: String, noinline handler: Call.() -> T) =
        route("GET", pattern, serializer(), handler)

    inline fun <reified T> post(pattern: String, noinline handler: Call.() -> T) =
        route("POST", pattern, serializer(), handler)

    inline fun <reified T> patch(pattern: String, noinline handler: Call.() -> T) =
        route("PATCH", pattern, serializer(), handler)

    inline fun <reified T> put(pattern: String, noinline handler: Call.() -> T) =
        route("PUT", pattern, serializer(), handler)

    inline fun <reified T> delete(pattern: String, noinline handler: Call.() -> T) =
        route("DELETE", pattern, serializer(), handler)

    /**
     * Registers an endpoint answering with any bytes; [pattern] is the absolute path: "/api/…" for
     * API paths (e.g. a PDF), anything else for web paths. `{name}` matches one path segment or a
     * part of one ("/ponudbe/{key}.pdf"). When several patterns match, the one with the fewest
     * parameters wins, so "/inquiries/nove" beats "/inquiries/{id}" whatever the file order.
     */
    fun raw(method: String, pattern: String, handler: Call.() -> Reply) {
        val params = mutableListOf<String>()
        val regex = PARAM.split(pattern).let { literals ->
            val names = PARAM.findAll(pattern).map { it.groupValues[1] }.toList()
            params += names
            buildString {
                literals.forEachIndexed { i, literal ->
                    append(Regex.escape(literal))
                    if (i < names.size) append("([^/]+)")
                }
            }.toRegex()
        }
        check(routes.none { it.method == method && it.pattern == pattern }) { "$method $pattern is registered twice" }
        routes += Route(method, pattern, regex, params, handler)
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod.uppercase()
        log += "$method ${exchange.requestURI.rawPath}"
        val reply = try {
            val bytes = exchange.requestBody.use { it.readBytes() }
            val rawPath = exchange.requestURI.rawPath.let { if (it.length > 1) it.trimEnd('/') else it }
            synchronized(lock) {
                purgeDeletedUsers()
                dispatch(if (method == "HEAD") "GET" else method, rawPath, exchange, bytes)
            }
        } catch (e: StubError) {
            errorReply(e.status, e.message)
        } catch (e: Exception) {
            e.printStackTrace()
            errorReply(500, "Napaka strežnika: $e")
        }
        if (verbose) println("$method ${exchange.requestURI} -> ${reply.status}")
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.set(k, v) }
        if (method == "HEAD" || reply.body.isEmpty()) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
            exchange.responseBody.write(reply.body)
        }
        exchange.close()
    }

    private fun dispatch(method: String, rawPath: String, exchange: HttpExchange, bytes: ByteArray): Reply {
        val match = routes.asSequence()
            .filter { it.method == method }
            .mapNotNull { route -> route.regex.matchEntire(rawPath)?.let { route to it } }
            .minByOrNull { it.first.params.size }
        val query = parseQuery(exchange.requestURI.rawQuery)
        if (match == null) {
            if (method == "GET") webFiles[decode(rawPath)]?.let { return Reply(200, it.contentType, it.body) }
            throw StubError(404, "Cannot $method ${decode(rawPath)}")
        }
        val (route, result) = match
        val params = route.params.zip(result.groupValues.drop(1).map(::decode)).toMap()
        val call = Call(this, method, decode(rawPath), params, query, exchange.requestHeaders, bytes)
        return route.handler(call)
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }

    private fun decode(segment: String) = URLDecoder.decode(segment.replace("+", "%2B"), Charsets.UTF_8)

    private fun errorReply(status: Int, message: String?) = Reply(
        status, JSON_TYPE,
        json.encodeToString(JsonElement.serializer(), obj("statusCode" to status, "message" to message)).toByteArray(),
    )

    // ---- Lifecycle ---------------------------------------------------------------------------

    fun start(): StubServer = apply {
        http.start()
        Thread({ accept() }, "stub-front").apply { isDaemon = true }.start()
    }

    /** Registers code that [stop] runs (an area's own servers). */
    fun onStop(action: () -> Unit) {
        stoppers += action
    }

    fun stop() {
        front.close()
        http.stop(0)
        stoppers.forEach { it() }
        executor.shutdownNow()
    }

    private fun accept() {
        while (!front.isClosed) {
            val client = try {
                front.accept()
            } catch (e: Exception) {
                return
            }
            executor.execute { forward(client) }
        }
    }

    /** Reads the first request line, connects to the server it is for, then copies both ways. */
    private fun forward(client: Socket) {
        connections.removeIf { it.isClosed }
        connections += client
        client.use {
            if (!reachable) return
            client.tcpNoDelay = true
            val input = client.getInputStream()
            val head = java.io.ByteArrayOutputStream()
            while (head.size() < 8192) {
                val b = input.read()
                if (b < 0) return
                head.write(b)
                if (b == '\n'.code) break
            }
            val target = head.toString(Charsets.ISO_8859_1).split(' ').getOrNull(1).orEmpty()
            val backendPort = socketIoPort?.takeIf { target.startsWith(SOCKET_IO_PATH) } ?: http.address.port
            Socket(loopback, backendPort).use { backend ->
                backend.tcpNoDelay = true
                backend.getOutputStream().apply { write(head.toByteArray()); flush() }
                executor.execute {
                    runCatching {
                        input.copyTo(backend.getOutputStream())
                        backend.shutdownOutput()
                    }
                }
                runCatching { backend.getInputStream().copyTo(client.getOutputStream()) }
            }
        }
    }

    init {
        http.executor = executor
        http.createContext("/") { handle(it) }
        raw("PUT", "/storage/{key}") {
            val upload = upload(param("key")) ?: notFound()
            upload.contentType = headers.getFirst("Content-Type") ?: "application/octet-stream"
            upload.bytes = bytes
            Reply(200, JSON_TYPE, "{}".toByteArray())
        }
        raw("GET", "/storage/{key}") {
            val upload = upload(param("key"))?.takeIf { it.bytes != null } ?: notFound()
            Reply(200, upload.contentType ?: "application/octet-stream", upload.bytes!!)
        }
        // Every feature area, in a fixed order (seeders run in the same order).
        authRoutes()
        notificationsRoutes()
        customerRoutes()
        ordersRoutes()
        bookingsRoutes()
        calendarRoutes()
        mailRoutes()
        chatRoutes()
        teamRoutes()
        financeRoutes()
        marketingRoutes()
        reset()
    }

    companion object {
        const val ADMIN_ID = "u1"
        const val ADMIN_EMAIL = "admin@brarovel.si"
        const val ADMIN_PASSWORD = "admin1234"
        const val STAFF_ID = "u2"
        const val STAFF_EMAIL = "ekipa@brarovel.si"
        const val STAFF_PASSWORD = "ekipa1234"
        const val CUSTOMER_ID = "u3"
        const val CUSTOMER_EMAIL = "stranka@brarovel.si"
        const val CUSTOMER_PASSWORD = "stranka1234"
        const val CUSTOMER_CLIENT_ID = "c1"

        const val JSON_TYPE = "application/json; charset=utf-8"
        const val SOCKET_IO_PATH = "/api/socket.io"
        private val PARAM = Regex("\\{(\\w+)}")

        /** The server the tests share (one per JVM and class loader), started on first use. */
        val shared: StubServer by lazy { StubServer().start() }
    }
}

/** An account. E-mails are stored trimmed and lower-cased. */
class StubUser(
    val id: String,
    var email: String,
    var password: String,
    var name: String,
    var role: Role,
    var phone: String? = null,
    var clientId: String? = null,
    /** Null = the role's default sections. */
    var sections: List<String>? = null,
    var isActive: Boolean = true,
    var avatarUrl: String? = null,
    var instagram: String? = null,
    var lastLoginAt: Instant? = null,
    var deletionRequestedAt: Instant? = null,
    var deleteAfter: Instant? = null,
    val createdAt: Instant,
) {
    enum class Role {
        ADMIN, STAFF, CUSTOMER;

        val isTeam: Boolean get() = this != CUSTOMER
    }
}

/** A customer record (stranka); customers' accounts point at it through [StubUser.clientId]. */
class StubClient(
    val id: String,
    var name: String,
    var email: String? = null,
    var phone: String? = null,
    var address: String? = null,
    var note: String? = null,
    val createdAt: Instant,
)

class StoredFile(val contentType: String, val body: ByteArray)

/** A storage slot made by [StubServer.newUpload]; [bytes] is set once the client has PUT them. */
class Upload(val key: String, val uploadUrl: String, val url: String) {
    var contentType: String? = null
    var bytes: ByteArray? = null
}

/** A raw answer. JSON routes build it themselves; [StubServer.raw] handlers return it. */
class Reply(
    val status: Int = 200,
    val contentType: String = StubServer.JSON_TYPE,
    val body: ByteArray = ByteArray(0),
    val headers: Map<String, String> = emptyMap(),
)

/** Thrown anywhere in a handler: answered with [status] and `{"message": message}`. */
class StubError(val status: Int, override val message: String) : RuntimeException(message)

fun fail(status: Int, message: String): Nothing = throw StubError(status, message)
fun badRequest(message: String): Nothing = fail(400, message)
fun unauthorized(message: String = "Prijava je potrebna"): Nothing = fail(401, message)
fun forbidden(message: String = "Za to nimate dovoljenja"): Nothing = fail(403, message)
fun notFound(message: String = "Zapis ne obstaja"): Nothing = fail(404, message)
fun conflict(message: String): Nothing = fail(409, message)

/** One request as a handler sees it. */
class Call(
    val server: StubServer,
    val method: String,
    /** Decoded absolute path, e.g. "/api/bookings/b1". */
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val headers: Headers,
    /** The raw request body. */
    val bytes: ByteArray,
) {
    /** Status of a JSON answer (200 unless a handler sets it). */
    var status = 200

    fun param(name: String): String = params[name] ?: error("No path parameter {$name} in $path")

    /** The body as JSON ([JsonNull] when blank); 400 when it isn't JSON. */
    val bodyJson: JsonElement by lazy {
        val text = bytes.decodeToString()
        if (text.isBlank()) JsonNull
        else try {
            server.json.parseToJsonElement(text)
        } catch (e: SerializationException) {
            badRequest("Neveljaven JSON")
        }
    }

    /** The body's fields ({} when blank); 400 when the body is not an object. */
    val body: JsonObject by lazy {
        when (val b = bodyJson) {
            is JsonObject -> b
            JsonNull -> JsonObject(emptyMap())
            else -> badRequest("Pričakovan JSON objekt")
        }
    }

    fun has(name: String): Boolean = name in body

    private fun primitive(name: String): JsonPrimitive? = when (val v = body[name]) {
        null, JsonNull -> null
        is JsonPrimitive -> v
        else -> badRequest("Neveljavna vrednost: $name")
    }

    fun stringOrNull(name: String): String? = primitive(name)?.contentOrNull
    fun string(name: String): String = stringOrNull(name) ?: badRequest("Manjka podatek: $name")
    fun intOrNull(name: String): Int? = primitive(name)?.let { it.intOrNull ?: badRequest("Ni število: $name") }
    fun int(name: String): Int = intOrNull(name) ?: badRequest("Manjka podatek: $name")
    fun longOrNull(name: String): Long? = primitive(name)?.let { it.longOrNull ?: badRequest("Ni število: $name") }
    fun long(name: String): Long = longOrNull(name) ?: badRequest("Manjka podatek: $name")
    fun boolOrNull(name: String): Boolean? = primitive(name)?.let { it.booleanOrNull ?: badRequest("Ni da/ne: $name") }
    fun bool(name: String): Boolean = boolOrNull(name) ?: badRequest("Manjka podatek: $name")

    /** A list of strings ([] when absent). */
    fun strings(name: String): List<String> = when (val v = body[name]) {
        null, JsonNull -> emptyList()
        is JsonArray -> v.map { (it as? JsonPrimitive)?.contentOrNull ?: badRequest("Neveljavna vrednost: $name") }
        else -> badRequest("Pričakovan seznam: $name")
    }

    /** A "yyyy-MM-dd" (or ISO instant) field as a day. */
    fun dayOrNull(name: String): LocalDate? = stringOrNull(name)?.let(::parseDay)
    fun day(name: String): LocalDate = dayOrNull(name) ?: badRequest("Manjka podatek: $name")
    fun queryDay(name: String): LocalDate? = query[name]?.let(::parseDay)

    /** The whole body decoded as [T]; 400 when it doesn't fit. */
    inline fun <reified T> decode(): T = try {
        server.json.decodeFromJsonElement(serializer<T>(), bodyJson)
    } catch (e: SerializationException) {
        badRequest("Neveljavni podatki: ${e.message}")
    } catch (e: IllegalArgumentException) {
        badRequest("Neveljavni podatki: ${e.message}")
    }

    /** The bearer token sent, if any. */
    val token: String? get() = headers.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.ifEmpty { null }

    /** The signed-in user, or null for a guest (or a refused token). */
    val userOrNull: StubUser? by lazy { token?.let(server::userForToken) }

    /** The signed-in user; 401 without a valid token. */
    val user: StubUser get() = userOrNull ?: if (token == null) unauthorized() else unauthorized("Seja je potekla")

    fun requireTeam(): StubUser = user.also { if (!it.role.isTeam) forbidden() }
    fun requireAdmin(): StubUser = user.also { if (it.role != StubUser.Role.ADMIN) forbidden() }
}

// ---- JSON and date helpers for the areas ---------------------------------------------------------

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/** An instant as the app reads it: "2026-05-17T10:00:00.000Z". */
fun iso(instant: Instant): String = ISO.format(instant)

/** A day as the app reads day fields: midnight UTC. */
fun isoDay(day: LocalDate): String = iso(day.atStartOfDay(ZoneOffset.UTC).toInstant())

/** "yyyy-MM-dd", or an ISO instant whose UTC day is taken; 400 otherwise. */
fun parseDay(text: String): LocalDate = try {
    LocalDate.parse(text.trim().take(10))
} catch (e: Exception) {
    badRequest("Neveljaven datum: $text")
}

/**
 * Plain values to JSON: null, strings, numbers, booleans, JsonElements, enums (by name), Instants
 * ([iso]), LocalDates ([isoDay]), maps and lists of these.
 */
fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Enum<*> -> JsonPrimitive(value.name)
    is Instant -> JsonPrimitive(iso(value))
    is LocalDate -> JsonPrimitive(isoDay(value))
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJson(v) })
    is Iterable<*> -> JsonArray(value.map(::toJson))
    is Array<*> -> JsonArray(value.map(::toJson))
    else -> error("No JSON form for ${value::class}")
}

/** `obj("id" to "b1", "eventDate" to day)`: a JSON object from plain values (see [toJson]). */
fun obj(vararg fields: Pair<String, Any?>): JsonObject =
    JsonObject(fields.associate { (k, v) -> k to toJson(v) })

/** A copy of this object with [fields] replaced or added. */
fun JsonObject.with(vararg fields: Pair<String, Any?>): JsonObject =
    JsonObject(this + fields.associate { (k, v) -> k to toJson(v) })

/** Starts a server on the port given as the first argument (default 8080) and blocks. */
fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 8080).apply { verbose = true }.start()
    println("Stub API: ${server.baseUrl}")
    with(StubServer) {
        println("Accounts: $ADMIN_EMAIL/$ADMIN_PASSWORD, $STAFF_EMAIL/$STAFF_PASSWORD,")
        println("          $CUSTOMER_EMAIL/$CUSTOMER_PASSWORD")
    }
    Thread.currentThread().join()
}
