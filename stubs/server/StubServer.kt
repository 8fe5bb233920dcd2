/*
 * A stand-in for the app's back end, for runs and tests on this machine. It is not the real service:
 * it keeps everything in memory, listens on 127.0.0.1 only, and answers only what the app calls
 * (REST under api/v1, the chat, matching and call-signalling WebSockets, the web sign-in page and
 * uploaded files), with real behaviour: accounts and sessions, a matching queue that pairs two
 * waiting users, invitations and connections, messages stored and relayed, call signalling relayed
 * between the two peers of a room, uploads stored and served back.
 *
 * Run alone:   main() below; port from -Dstub.port=N or env STUB_PORT (default 8080); blocks.
 * In a test:   val server = StubServer.start()            // free port
 *              server.baseUrl  -> "http://127.0.0.1:<port>/" (the app's httpBaseUrl)
 *              server.wsBaseUrl -> "ws://127.0.0.1:<port>/"  (the app's wsBaseUrl; call socket: ws/call)
 *              server.markAccount(email, inactive = true)  / deleted = true
 *              server.withStore { store -> ... }           // direct access to the in-memory state
 *              server.close()
 *
 * Wire format: every REST answer is the app's ApiResponse envelope {"status": <http code>,
 * "message": "...", "data": ...}; errors carry the same envelope with data absent and a non-2xx
 * code, so the app's `errorBody().string()` holds the message.
 *
 * Sign-in:
 *  - POST api/v1/auth/google {idToken, deviceId}: the id token is the one the app's Google Sign-In
 *    stand-in issues, an unsigned JWT-like token
 *        base64url(header) "." base64url(payload) "."
 *    whose payload is JSON with at least "email" and optionally "name", "sub" and "exp" (epoch
 *    seconds; an expired token is refused). No signature is checked. StubServer.idToken(...) makes one.
 *  - POST api/v1/auth/dev-login {email, username?, gender?, role, deviceId}; a gender (MALE/FEMALE)
 *    also completes onboarding.
 *  - Web sign-in (the page AuthScreen opens, path /auth/google): GET shows a form asking for an
 *    email; its POST ends in a 302 to strangle://auth?token=<session>&user=<UserProfile JSON,
 *    URL-encoded> (what MainActivity.handleIntent hands to AuthRepository.handleDirectSessionToken).
 *  Each creates the account on first sign-in (isOnboarded false) and returns a new session token
 *  (a random UUID). Every other call needs "Authorization: Bearer <token>" (sockets: ?token=).
 *  Without a valid token the answer is 401; for an account marked inactive or deleted it is 403
 *  with message "Account is inactive" / "Account has been deleted" (the app's status check looks for
 *  "inactive" / "deleted" in the error body).
 *
 * Conventions of this server: a conversation id is the two user ids sorted and joined by "_"
 * (the retention calls also accept the friend's user id); uploads are served at
 * http://<host>/uploads/<id>/<name> without auth; a read message expires after its conversation's
 * retention (AFTER_VIEWING: Store.afterViewingMillis, 60 s by default) unless saved; matching is
 * always available unless switched off with setMatchingEnabled(false).
 *
 * Shapes of some of the app's models, as this server writes or reads them (plain property names):
 * UserProfile {id, username, email, displayName, avatarUrl, avatarVersion, gender, isOnboarded, role,
 * organizationId, organizationName, likeCount, createdAt, lastSeenAt, deletionRequestedAt,
 * scheduledDeletionAt}; UsernameGenerateResponse {username}; UnreadCountResponse {unreadCount,
 * bySender: {userId: count}}; UserSearchResultDto {id, userId, username, avatarUrl, avatarVersion,
 * verifiedByAdmin, isOrganizationAdmin, gender, organizationName, relationshipStatus (FRIENDS |
 * PENDING_SENT | PENDING_RECEIVED | NONE), hasOutstandingRequest}; EditMessageRequest {content};
 * UpdateRetentionRequest {retentionPolicy}; presence {userId, isOnline, status, lastSeenAt}.
 * Chat-socket extras: MESSAGES_READ {conversationId, readerId, readAt}; invitation events
 * {senderId, recipientId, userId/username/avatarUrl of the acting user, status, invitation}.
 */
package com.dorleto.stubserver

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Closeable
import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StubServer private constructor(
    private val web: MockWebServer, private val store: Store, private val hub: Hub, private val timer: ScheduledExecutorService,
) : Closeable {
    val port: Int get() = web.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"
    val wsBaseUrl: String get() = "ws://127.0.0.1:$port/"

    /** Runs [block] on the in-memory state under its lock. */
    fun <T> withStore(block: (Store) -> T): T = synchronized(store) { block(store) }

    /** Marks the account of [email] inactive and/or deleted (null leaves a flag as it is); its sockets are closed. */
    fun markAccount(email: String, inactive: Boolean? = null, deleted: Boolean? = null) = withStore {
        val u = it.userByEmail(email) ?: throw IllegalArgumentException("No account for $email")
        inactive?.let { v -> u.inactive = v }
        deleted?.let { v -> u.deleted = v }
        if (u.inactive || u.deleted) hub.disconnect(u.id)
    }

    /** Switches matching on or off; connected users get MATCHING_AVAILABILITY_CHANGED. */
    fun setMatchingEnabled(enabled: Boolean) = withStore { s ->
        s.matchingEnabled = enabled
        if (!enabled) s.queue.clear()
        s.users.keys.forEach { hub.toMatching(it, "MATCHING_AVAILABILITY_CHANGED", availability(s)) }
    }

    /** Adds an organization (campus) whose members have emails on [domain]; returns its id. */
    fun addOrganization(name: String, domain: String): String = withStore {
        Organization(newId(), name, domain.lowercase()).also { o -> it.organizations[o.id] = o }.id
    }

    override fun close() {
        timer.shutdownNow()
        web.shutdown()
    }

    companion object {
        /** Starts a server on 127.0.0.1:[port] (0: a free port). */
        fun start(port: Int = 0): StubServer {
            Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
            val gson = Gson()
            val store = Store()
            val web = MockWebServer()
            val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-server-timer").apply { isDaemon = true } }
            val hub = Hub(store, gson, timer)
            val rest = Rest(store, hub, gson)
            web.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    while (web.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit // keep no request log
                    return try {
                        synchronized(store) { rest.handle(Req(request)) }
                    } catch (e: ApiError) {
                        rest.error(e.code, e.message ?: "Error")
                    } catch (e: Exception) {
                        rest.error(500, e.toString())
                    }
                }
            }
            web.start(InetAddress.getByName("127.0.0.1"), port)
            hub.selfHost = "127.0.0.1:${web.port}"
            timer.scheduleWithFixedDelay({ synchronized(store) { runCatching { hub.sweepExpired() } } }, 1, 1, TimeUnit.SECONDS)
            return StubServer(web, store, hub, timer)
        }

        /** An id token in the format of the app's Google Sign-In stand-in (see the top of this file). */
        fun idToken(email: String, name: String? = null, sub: String? = null): String {
            val b64 = Base64.getUrlEncoder().withoutPadding()
            val payload = Gson().toJson(mapOf("email" to email, "name" to name, "sub" to (sub ?: email)))
            return b64.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." + b64.encodeToString(payload.toByteArray()) + "."
        }
    }
}

fun main() {
    val port = (System.getProperty("stub.port") ?: System.getenv("STUB_PORT") ?: "8080").toInt()
    val server = StubServer.start(port)
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    println("Stand-in back end listening on ${server.baseUrl} (sockets ${server.wsBaseUrl}ws/chat|matching|call)")
    Thread.currentThread().join()
}

// ---------------------------------------------------------------- request and JSON helpers

class ApiError(val code: Int, message: String) : RuntimeException(message)

fun fail(code: Int, message: String): Nothing = throw ApiError(code, message)

private fun JsonObject.value(k: String): JsonElement? = get(k)?.takeIf { !it.isJsonNull }
fun JsonObject.s(k: String): String? = value(k)?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
fun JsonObject.b(k: String): Boolean? = value(k)?.let { runCatching { it.asBoolean }.getOrNull() }
fun JsonObject.l(k: String): Long? = value(k)?.let { runCatching { it.asLong }.getOrNull() }

/** One HTTP request: method, path segments (no leading slash), body, and the arguments of the matched route. */
class Req(private val raw: RecordedRequest) {
    val method: String = raw.method ?: "GET"
    private val url = raw.requestUrl ?: fail(400, "Bad request line")
    val path: List<String> = url.pathSegments.filter { it.isNotEmpty() }
    val bytes: ByteArray = raw.body.readByteArray()
    val host: String = raw.getHeader("Host") ?: "${url.host}:${url.port}"
    val json: JsonObject by lazy { runCatching { JsonParser.parseString(String(bytes)).asJsonObject }.getOrNull() ?: JsonObject() }
    val token: String? = raw.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
        ?.substring(7)?.trim() ?: q("token")
    private var args: List<String> = emptyList()
    val arg: String get() = args.first()

    fun q(name: String): String? = url.queryParameter(name)
    fun header(name: String): String? = raw.getHeader(name)

    /** True when this is [m] on [pattern], where a "*" segment matches any one segment (kept in [arg]). */
    fun on(m: String, pattern: String): Boolean {
        val p = pattern.split('/')
        if (m != method || p.size != path.size) return false
        if (p.indices.any { p[it] != "*" && p[it] != path[it] }) return false
        args = p.indices.filter { p[it] == "*" }.map { path[it] }
        return true
    }
}
