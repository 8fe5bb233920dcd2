// Part of the stand-in for the app's back end (see StubServer.kt), not the real service: runs and tests on this machine only.
package com.dorleto.stubserver

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/** Every REST call of the app (paths under api/v1), the web sign-in page, uploads and socket upgrades. */
class Rest(private val store: Store, private val hub: Hub, private val gson: Gson) {

    fun handle(r: Req): MockResponse {
        when {
            r.on("GET", "auth/google") -> return html(200, signInPage(null))
            r.on("POST", "auth/google") -> return webSignIn(r)
            r.on("GET", "uploads/*/*") -> return store.uploads[r.arg]?.let {
                MockResponse().setHeader("Content-Type", it.contentType).setBody(Buffer().write(it.bytes))
            } ?: fail(404, "No such file")
            r.on("POST", "api/v1/auth/google") -> return ok(googleLogin(r.json.s("idToken").orEmpty()))
            r.on("POST", "api/v1/auth/dev-login") -> return ok(devLogin(r))
        }
        val u = auth(r)
        return when {
            r.on("GET", "ws/chat") -> MockResponse().withWebSocketUpgrade(hub.chatListener(u))
            r.on("GET", "ws/matching") -> MockResponse().withWebSocketUpgrade(hub.matchingListener(u))
            r.on("GET", "ws/call") -> {
                val roomId = r.q("roomId") ?: fail(400, "roomId is required")
                val m = store.matches.values.firstOrNull { it.roomId == roomId && it.has(u.id) } ?: fail(403, "Not a member of this room")
                MockResponse().withWebSocketUpgrade(hub.callListener(u, m))
            }

            // ---------------------------------------------------------------- users
            r.on("GET", "api/v1/users/me") -> ok(store.profile(u))
            r.on("PATCH", "api/v1/users/profile") -> ok(updateProfile(u, r))
            r.on("POST", "api/v1/users/onboarding") -> {
                val gender = r.json.s("gender")?.uppercase()
                if (gender != "MALE" && gender != "FEMALE") fail(400, "gender must be MALE or FEMALE")
                r.json.s("customUsername")?.takeIf { it.isNotBlank() }?.let { setUsername(u, it) }
                u.gender = gender; u.isOnboarded = true
                ok(store.profile(u))
            }
            r.on("GET", "api/v1/users/generate-username") -> ok(mapOf("username" to generateUsername()))
            r.on("GET", "api/v1/users/check-username") -> ok(checkUsername(u, r.q("username").orEmpty()))
            r.on("GET", "api/v1/users/blocked") -> ok(store.blocks.filter { it.blockerId == u.id }.map { b ->
                val t = store.users.getValue(b.blockedId)
                mapOf("blockId" to b.id, "userId" to t.id, "username" to t.username, "avatarUrl" to t.avatarUrl,
                    "gender" to t.gender, "blockedAt" to b.blockedAt)
            })
            r.on("POST", "api/v1/users/me/delete-account") -> {
                if (u.deletionRequestedAt == null) {
                    u.deletionRequestedAt = now(); u.scheduledDeletionAt = Instant.now().plus(14, ChronoUnit.DAYS).toString()
                }
                ok(mapOf("message" to "Account scheduled for deletion", "deletionRequestedAt" to u.deletionRequestedAt,
                    "scheduledDeletionAt" to u.scheduledDeletionAt, "gracePeriodDays" to 14, "pendingDeletion" to true))
            }
            r.on("POST", "api/v1/users/me/cancel-deletion") -> {
                u.deletionRequestedAt = null; u.scheduledDeletionAt = null
                ok(mapOf("message" to "Account deletion cancelled", "gracePeriodDays" to 14, "pendingDeletion" to false))
            }
            r.on("POST", "api/v1/users/*/follow") -> ok(follow(u, other(u, r.arg)))
            r.on("POST", "api/v1/users/*/like") -> {
                val t = other(u, r.arg)
                if (store.likes.add(Triple(u.id, t.id, r.q("matchId").orEmpty()))) {
                    t.likeCount++
                    hub.toMatching(t.id, "LIKE_RECEIVED", "${u.username} liked you!", r.q("matchId"))
                }
                ok(mapOf("liked" to true, "likeCount" to t.likeCount))
            }
            r.on("DELETE", "api/v1/users/*/friend") -> {
                store.friendships.remove(store.conversationId(u.id, r.arg)) ?: fail(404, "Not connected")
                ok(mapOf("removed" to true, "userId" to r.arg))
            }
            r.on("POST", "api/v1/users/*/block") -> ok(block(u, other(u, r.arg)))
            r.on("POST", "api/v1/users/*/unblock") -> {
                store.blocks.removeIf { it.blockerId == u.id && it.blockedId == r.arg }
                ok(mapOf("blocked" to false, "userId" to r.arg))
            }

            // ---------------------------------------------------------------- matching
            r.on("POST", "api/v1/matching/start") -> ok(hub.startMatching(u, r.json.s("poolType") ?: "GLOBAL", r.json.s("organizationId")))
            r.on("POST", "api/v1/matching/next") -> {
                store.matchOf(u.id)?.let { hub.endMatch(it, u.id, "USER_NEXT") }
                ok(hub.startMatching(u, r.json.s("poolType") ?: "GLOBAL", r.json.s("organizationId")))
            }
            r.on("GET", "api/v1/matching/current") -> ok(hub.session(store.matchOf(u.id) ?: fail(404, "No active match"), u.id))
            r.on("GET", "api/v1/matching/availability") -> ok(availability(store))
            r.on("POST", "api/v1/matching/cancel") -> { store.queue.remove(u.id); ok(null, "Matching cancelled") }
            r.on("POST", "api/v1/matching/skip") -> { store.matchOf(u.id)?.let { hub.endMatch(it, u.id, "USER_NEXT") }; ok(null, "Skipped") }
            r.on("POST", "api/v1/matching/leave") -> {
                store.queue.remove(u.id); store.matchOf(u.id)?.let { hub.endMatch(it, u.id, "USER_LEFT") }; ok(null, "Left")
            }
            r.on("POST", "api/v1/matching/reaction") -> {
                val m = store.matchOf(u.id) ?: fail(404, "No active match")
                val reaction = r.json.s("reaction")?.takeIf { it.isNotBlank() } ?: fail(400, "reaction is required")
                hub.toMatching(m.peerOf(u.id), "REACTION", reaction, m.id)
                ok(null, "Reaction sent")
            }
            r.on("GET", "api/v1/matching/stats") -> ok(stats(u, r.q("poolType") ?: "GLOBAL", r.q("organizationId")))
            // No STUN/TURN server on this machine: peers on loopback connect through host candidates.
            r.on("GET", "api/v1/call/ice-servers") -> ok(mapOf("iceServers" to emptyList<Any>(), "ttl" to 300, "source" to "none"))

            // ---------------------------------------------------------------- connections and chat
            r.on("GET", "api/v1/connections") -> ok(store.friendships.values.filter { it.a == u.id || it.b == u.id }.map { f ->
                mapOf("connectionId" to f.id, "friend" to store.profile(store.users.getValue(if (f.a == u.id) f.b else f.a)),
                    "connectedAt" to f.connectedAt, "isActive" to true)
            })
            r.on("GET", "api/v1/chat/conversations/*/messages") -> {
                val cid = store.conversationId(u.id, r.arg)
                ok(store.messages.values.filter { it.conversationId == cid && u.id !in it.hiddenFor }.map { it.toJson() })
            }
            r.on("DELETE", "api/v1/chat/conversations/*") -> {
                val cid = store.conversationId(u.id, r.arg)
                store.messages.values.filter { it.conversationId == cid }.forEach { it.hiddenFor.add(u.id) }
                ok(null, "Conversation cleared")
            }
            r.on("POST", "api/v1/chat/conversations/*/read") -> ok(null, "${hub.markRead(u, r.arg)} messages marked read")
            r.on("GET", "api/v1/chat/conversations/*/retention") -> ok(setting(store.setting(conversation(u, r.arg))))
            r.on("PUT", "api/v1/chat/conversations/*/retention") -> {
                val policy = when (r.json.s("retentionPolicy") ?: r.json.s("policy")) {
                    "AFTER_VIEWING" -> "AFTER_VIEWING"; "24_HOURS", "HOURS_24" -> "24_HOURS"
                    "7_DAYS", "DAYS_7" -> "7_DAYS"; "NEVER" -> "NEVER"
                    else -> fail(400, "retentionPolicy must be AFTER_VIEWING, 24_HOURS, 7_DAYS or NEVER")
                }
                ok(setting(hub.setRetention(u, conversation(u, r.arg), policy)))
            }
            r.on("POST", "api/v1/chat/messages") -> ok(hub.sendMessage(u, r.json).toJson())
            r.on("DELETE", "api/v1/chat/messages/*") -> ok(hub.deleteMessage(u, r.arg).toJson())
            r.on("PATCH", "api/v1/chat/messages/*") -> ok(hub.editMessage(u, r.arg, r.json.s("content").orEmpty()).toJson())
            r.on("POST", "api/v1/chat/messages/*/delete-for-me") -> ok(hub.deleteForMe(u, r.arg).toJson())
            r.on("POST", "api/v1/chat/messages/*/save") -> ok(hub.setSaved(u, r.arg, true).toJson())
            r.on("DELETE", "api/v1/chat/messages/*/save") -> ok(hub.setSaved(u, r.arg, false).toJson())
            r.on("POST", "api/v1/chat/messages/*/view-once") -> ok(hub.openViewOnce(u, r.arg).toJson())
            r.on("POST", "api/v1/chat/calls/log") -> ok(callLog(u, r).toJson())
            r.on("GET", "api/v1/chat/unread-count") -> {
                val unread = store.messages.values.filter { it.recipientId == u.id && it.status != "READ" && !it.isDeleted && u.id !in it.hiddenFor }
                ok(mapOf("unreadCount" to unread.size, "bySender" to unread.groupingBy { it.senderId }.eachCount()))
            }
            r.on("GET", "api/v1/chat/presence/*") -> {
                val t = store.users[r.arg] ?: fail(404, "User not found")
                ok(mapOf("userId" to t.id, "isOnline" to hub.isOnline(t.id), "status" to if (hub.isOnline(t.id)) "ONLINE" else "OFFLINE",
                    "lastSeenAt" to t.lastSeenAt))
            }
            r.on("POST", "api/v1/chat/upload") -> ok(upload(r))

            // ---------------------------------------------------------------- organizations, discovery, events
            r.on("GET", "api/v1/organizations") -> ok(store.organizations.values.map { store.organization(it) })
            r.on("GET", "api/v1/organizations/me") ->
                ok(store.organization(u.organizationId?.let { store.organizations[it] } ?: fail(404, "No verified organization")))
            r.on("POST", "api/v1/organizations/resolve") -> ok(store.organization(resolveOrganization(r.json.s("email").orEmpty())))
            r.on("POST", "api/v1/organizations/verify") -> ok(verifyOrganization(u, r))
            r.on("GET", "api/v1/discovery/suggestions") -> ok(suggestions(u))
            r.on("POST", "api/v1/discovery/suggestions/*/skip") -> { store.skippedSuggestions.add(u.id to r.arg); ok(null, "Skipped") }
            r.on("GET", "api/v1/events") -> ok(store.events.values.map { event(it) })
            r.on("POST", "api/v1/events/*/tickets/buy") -> {
                val e = store.events[r.arg] ?: fail(404, "Event not found")
                val t = Ticket(newId(), e.id, u.id, e.ticketPrice, newId().take(8).uppercase()).also { store.tickets.add(it) }
                ok(mapOf("id" to t.id, "event" to event(e), "amountPaid" to t.amountPaid, "ticketCode" to t.code))
            }

            // ---------------------------------------------------------------- reports, feedback, devices
            r.on("POST", "api/v1/reports") -> {
                val target = other(u, r.json.s("reportedUserId").orEmpty())
                val id = newId()
                store.reports.add(mapOf("id" to id, "reporterId" to u.id, "reportedUserId" to target.id, "category" to r.json.s("category"),
                    "description" to r.json.s("description"), "evidenceUrl" to r.json.s("evidenceUrl"), "matchId" to r.json.s("matchId"),
                    "callTranscript" to r.json.s("callTranscript"), "createdAt" to now()))
                val alsoBlock = r.json.b("alsoBlock") ?: true
                if (alsoBlock) block(u, target)
                ok(mapOf("reportId" to id, "blocked" to alsoBlock))
            }
            r.on("POST", "api/v1/feedback") -> {
                val message = r.json.s("message")?.takeIf { it.isNotBlank() } ?: fail(400, "message is required")
                val id = newId()
                store.feedback.add(mapOf("id" to id, "userId" to u.id, "category" to (r.json.s("category") ?: r.json.s("type")),
                    "rating" to r.json.l("rating"), "message" to message, "email" to r.json.s("email"), "createdAt" to now()))
                ok(mapOf("feedbackId" to id))
            }
            r.on("POST", "api/v1/devices/fcm-token") -> {
                val token = r.json.s("fcmToken")?.takeIf { it.isNotBlank() } ?: fail(400, "fcmToken is required")
                val device = r.json.s("deviceId") ?: r.header("X-Device-Id") ?: "default"
                u.fcmTokens[device] = token
                ok(mapOf("registered" to true, "deviceId" to device))
            }
            r.on("POST", "api/v1/devices/fcm-token/unregister") -> {
                val device = r.json.s("deviceId") ?: r.header("X-Device-Id") ?: "default"
                u.fcmTokens.remove(device); r.json.s("fcmToken")?.let { t -> u.fcmTokens.values.removeIf { it == t } }
                ok("FCM token unregistered")
            }

            // ---------------------------------------------------------------- social
            r.on("GET", "api/v1/social/search") -> ok(search(u, r.q("q").orEmpty()))
            r.on("GET", "api/v1/social/invitations") -> {
                val pending = store.invitations.values.filter { it.status == "PENDING" }
                val received = pending.filter { it.receiverId == u.id }
                ok(mapOf("received" to received.map { invitation(it) }, "sent" to pending.filter { it.senderId == u.id }.map { invitation(it) },
                    "pendingCount" to received.size))
            }
            r.on("POST", "api/v1/social/invitations") -> ok(invite(u, other(u, r.json.s("targetUserId").orEmpty()), r.json.s("message")))
            r.on("POST", "api/v1/social/invitations/*/accept") -> ok(answerInvitation(u, r.arg, "ACCEPTED"))
            r.on("POST", "api/v1/social/invitations/*/decline") -> ok(answerInvitation(u, r.arg, "DECLINED"))
            r.on("POST", "api/v1/social/invitations/*/cancel") -> ok(answerInvitation(u, r.arg, "CANCELLED"))

            else -> fail(404, "No route for ${r.method} /${r.path.joinToString("/")}")
        }
    }

    // ---------------------------------------------------------------- responses

    fun ok(data: Any?, message: String = "OK") = json(200, mapOf("status" to 200, "message" to message, "data" to data))
    fun error(code: Int, message: String) = json(code, mapOf("status" to code, "message" to message))
    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))
    private fun html(code: Int, body: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "text/html; charset=utf-8").setBody(body)

    // ---------------------------------------------------------------- sign-in and sessions

    /** The session's user: 401 without a valid token, 403 ("inactive" / "deleted" in the message) for a marked account. */
    private fun auth(r: Req): User {
        val u = r.token?.let { store.sessions[it] }?.let { store.users[it] } ?: fail(401, "Unauthorized: missing or invalid session token")
        requireActive(u)
        u.host = r.host
        return u
    }

    private fun requireActive(u: User) {
        if (u.deleted) fail(403, "Account has been deleted")
        if (u.inactive) fail(403, "Account is inactive")
    }

    /** Finds or creates the account of [email] (username from the email, not onboarded yet). */
    private fun signIn(email: String, name: String? = null, sub: String? = null): User {
        val clean = email.trim().lowercase()
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(clean)) fail(400, "A valid email is required")
        val u = store.userByEmail(clean) ?: User(newId(), clean).also {
            it.username = uniqueUsername(clean.substringBefore('@'))
            store.users[it.id] = it
        }
        requireActive(u)
        if (name != null && u.displayName == null) u.displayName = name
        if (sub != null) u.googleSub = sub
        return u
    }

    /** A new session for [u], as AuthResponse. */
    private fun session(u: User): Map<String, Any?> {
        val token = newId()
        store.sessions[token] = u.id
        return mapOf("token" to token, "tokenType" to "Bearer", "expiresIn" to 86400L, "user" to store.profile(u),
            "requiresOnboarding" to !u.isOnboarded)
    }

    /** The id token format of the app's Google Sign-In stand-in (see StubServer.idToken). */
    private fun googleLogin(idToken: String): Map<String, Any?> {
        val claims = runCatching {
            JsonParser.parseString(String(Base64.getUrlDecoder().decode(idToken.trim().split('.')[1].trimEnd('=')))).asJsonObject
        }.getOrNull() ?: fail(401, "Invalid id token")
        claims.l("exp")?.let { if (it < Instant.now().epochSecond) fail(401, "Id token expired") }
        val email = claims.s("email") ?: fail(401, "Id token has no email")
        return session(signIn(email, claims.s("name"), claims.s("sub")))
    }

    private fun devLogin(r: Req): Map<String, Any?> {
        val u = signIn(r.json.s("email").orEmpty())
        r.json.s("username")?.takeIf { it.isNotBlank() }?.let { setUsername(u, it) }
        r.json.s("role")?.takeIf { it in setOf("ROLE_USER", "ROLE_ORG_ADMIN", "ROLE_MODERATOR", "ROLE_ADMIN") }?.let { u.role = it }
        r.json.s("gender")?.uppercase()?.takeIf { it == "MALE" || it == "FEMALE" }?.let { u.gender = it; u.isOnboarded = true }
        return session(u)
    }

    private fun signInPage(error: String?) = """
        <!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
        <title>Sign in</title></head><body style="font-family:sans-serif;max-width:24em;margin:3em auto">
        <h1>Sign in</h1>${error?.let { "<p style=\"color:#b00\">${it.replace("<", "&lt;")}</p>" } ?: ""}
        <form method="post" action="/auth/google">
        <label>Email <input type="email" name="email" required autofocus></label>
        <button type="submit">Continue</button></form></body></html>
    """.trimIndent()

    /** Form submit of the web sign-in page: 302 to strangle://auth?token=...&user=<UserProfile JSON>. */
    private fun webSignIn(r: Req): MockResponse {
        val form = String(r.bytes).split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        return try {
            val auth = session(signIn(form["email"].orEmpty(), form["name"]?.ifBlank { null }))
            fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
            MockResponse().setResponseCode(302)
                .setHeader("Location", "strangle://auth?token=${enc(auth["token"] as String)}&user=${enc(gson.toJson(auth["user"]))}")
        } catch (e: ApiError) {
            html(e.code, signInPage(e.message))
        }
    }

    // ---------------------------------------------------------------- users

    private fun other(u: User, id: String): User {
        val t = store.users[id]?.takeIf { !it.deleted } ?: fail(404, "User not found")
        if (t.id == u.id) fail(400, "Not allowed on yourself")
        return t
    }

    private fun usernameError(name: String) = when {
        !Regex("^[a-z0-9._]{3,30}$").matches(name) -> "Username must be 3-30 characters: lowercase letters, digits, _ and ."
        name.startsWith('.') || name.endsWith('.') -> "Username cannot begin or end with a period (.)"
        else -> null
    }

    private fun setUsername(u: User, name: String) {
        usernameError(name)?.let { fail(400, it) }
        if (store.usernameTaken(name, except = u.id)) fail(409, "Username is already taken")
        u.username = name
    }

    private fun uniqueUsername(base: String): String {
        val clean = base.lowercase().replace(Regex("[^a-z0-9._]"), "_").trim('.').take(24).padEnd(3, '_')
        var name = clean
        while (store.usernameTaken(name)) name = "${clean}_${(100..9999).random()}"
        return name
    }

    private val adjectives = listOf("quiet", "brave", "lucky", "misty", "sunny", "swift", "calm", "bold", "witty", "shy")
    private val nouns = listOf("otter", "falcon", "panda", "comet", "maple", "river", "tiger", "koala", "raven", "lotus")
    private fun generateUsername() = uniqueUsername("${adjectives.random()}_${nouns.random()}_${(10..99).random()}")

    private fun checkUsername(u: User, name: String): Map<String, Any?> {
        val problem = usernameError(name) ?: if (store.usernameTaken(name, except = u.id)) "Username is already taken" else null
        return mapOf("available" to (problem == null), "username" to name, "message" to (problem ?: "Username is available"),
            "suggested" to if (problem == null) null else if (usernameError(name) == null) uniqueUsername(name) else generateUsername())
    }

    private fun updateProfile(u: User, r: Req): Map<String, Any?> {
        r.json.s("username")?.takeIf { it != u.username }?.let { setUsername(u, it) }
        val avatar = r.json.s("avatarUrl")
        if (r.json.b("removeAvatar") == true) { u.avatarUrl = null; u.avatarVersion = null }
        else if (avatar != null) {
            u.avatarUrl = if (avatar.startsWith("data:")) {
                // data:<type>;base64,<bytes> — stored like an upload and served back.
                val type = avatar.substringAfter("data:").substringBefore(';').ifBlank { "image/jpeg" }
                val bytes = runCatching { Base64.getMimeDecoder().decode(avatar.substringAfter(",")) }.getOrNull() ?: fail(400, "Bad data URL")
                val up = Upload(newId(), bytes, type, "avatar.${type.substringAfter('/')}")
                store.uploads[up.id] = up
                "http://${r.host}/uploads/${up.id}/${up.fileName}"
            } else avatar
            u.avatarVersion = System.currentTimeMillis()
        }
        hub.profileChanged(u)
        return store.profile(u)
    }

    private fun follow(u: User, t: User): Map<String, Any?> {
        if (store.blocked(u.id, t.id)) fail(403, "Blocked")
        if (store.follows.add(u.id to t.id)) {
            val matchId = store.matchOf(u.id)?.id
            hub.toMatching(t.id, "FOLLOW_RECEIVED", "${u.username} sent you a friend request", matchId)
            if ((t.id to u.id) in store.follows && !store.areFriends(u.id, t.id)) {
                store.befriend(u.id, t.id)
                hub.toMatching(u.id, "MUTUAL_CONNECTION", "You and ${t.username} are now connected", matchId)
                hub.toMatching(t.id, "MUTUAL_CONNECTION", "You and ${u.username} are now connected", matchId)
            }
        }
        return mapOf("following" to true, "mutual" to store.areFriends(u.id, t.id))
    }

    private fun block(u: User, t: User): Map<String, Any?> {
        if (store.blocks.none { it.blockerId == u.id && it.blockedId == t.id }) store.blocks.add(Block(newId(), u.id, t.id))
        store.friendships.remove(store.conversationId(u.id, t.id))
        store.follows.removeAll(setOf(u.id to t.id, t.id to u.id))
        store.invitations.values.filter { it.status == "PENDING" && setOf(it.senderId, it.receiverId) == setOf(u.id, t.id) }
            .forEach { it.status = "CANCELLED"; it.updatedAt = now() }
        store.matchOf(u.id)?.takeIf { it.has(t.id) }?.let { hub.endMatch(it, u.id, "BLOCKED") }
        hub.toMatching(u.id, "BLOCK_CONFIRMED", "${t.username} has been blocked")
        return mapOf("blocked" to true, "userId" to t.id)
    }

    private fun search(u: User, q: String): List<Map<String, Any?>> {
        val needle = q.trim().removePrefix("@").lowercase()
        if (needle.isEmpty()) return emptyList()
        return store.users.values.filter {
            !it.deleted && !it.inactive && !store.blocked(u.id, it.id) &&
                (it.username.contains(needle) || it.email.substringBefore('@').contains(needle))
        }.take(50).map { t ->
            val rel = store.relationship(u.id, t.id)
            mapOf("id" to t.id, "userId" to t.id, "username" to t.username, "avatarUrl" to t.avatarUrl,
                "avatarVersion" to t.avatarVersion, "verifiedByAdmin" to t.verifiedByAdmin,
                "isOrganizationAdmin" to (t.role == "ROLE_ORG_ADMIN"), "gender" to t.gender,
                "organizationName" to t.organizationId?.let { store.organizations[it]?.name },
                "relationshipStatus" to rel, "hasOutstandingRequest" to (rel == "PENDING_SENT"))
        }
    }

    private fun suggestions(u: User): Map<String, Any?> {
        val mine = store.friendsOf(u.id).toSet()
        val list = store.users.values.filter {
            it.id != u.id && !it.deleted && !it.inactive && it.isOnboarded && !store.blocked(u.id, it.id) &&
                !store.areFriends(u.id, it.id) && (u.id to it.id) !in store.skippedSuggestions
        }.map { t -> t to store.friendsOf(t.id).count { it in mine } }
            .sortedWith(compareBy({ (t, _) -> u.organizationId == null || t.organizationId != u.organizationId }, { (_, m) -> -m }))
            .take(20).map { (t, mutual) ->
                val org = t.organizationId?.let { store.organizations[it]?.name }
                mapOf("id" to t.id, "username" to t.username, "avatarUrl" to t.avatarUrl, "gender" to t.gender,
                    "organizationName" to org, "isOrgVerified" to (org != null), "mutualConnectionsCount" to mutual,
                    "relationshipStatus" to store.relationship(u.id, t.id), "isOnline" to hub.isOnline(t.id),
                    "displayContext" to when { mutual > 0 -> "$mutual mutual connection${if (mutual > 1) "s" else ""}"; org != null -> org; else -> "New on Strangle" })
            }
        return mapOf("suggestions" to list, "totalReturned" to list.size, "generatedAt" to now(),
            "expiresAt" to Instant.now().plus(1, ChronoUnit.HOURS).toString())
    }

    // ---------------------------------------------------------------- invitations

    private fun invitation(i: Invitation) = mapOf(
        "id" to i.id, "sender" to store.profile(store.users.getValue(i.senderId)),
        "receiver" to store.profile(store.users.getValue(i.receiverId)), "status" to i.status, "message" to i.message,
        "createdAt" to i.createdAt, "updatedAt" to i.updatedAt,
    )

    /** Chat-socket event about an invitation, to [to]; the acting user is [by]. */
    private fun notifyInvitation(type: String, i: Invitation, to: String, by: User) = hub.toChat(to,
        "type" to type, "senderId" to i.senderId, "recipientId" to i.receiverId, "userId" to by.id, "username" to by.username,
        "avatarUrl" to by.avatarUrl, "status" to i.status, "invitation" to invitation(i))

    private fun invite(u: User, t: User, message: String?): Map<String, Any?> {
        if (store.blocked(u.id, t.id)) fail(403, "Blocked")
        if (store.areFriends(u.id, t.id)) fail(409, "Already connected")
        val pending = store.invitations.values.filter { it.status == "PENDING" }
        if (pending.any { it.senderId == u.id && it.receiverId == t.id }) fail(409, "Invitation already sent")
        // The other person had already invited this user: sending back accepts theirs.
        pending.firstOrNull { it.senderId == t.id && it.receiverId == u.id }?.let { return answerInvitation(u, it.id, "ACCEPTED") }
        val i = Invitation(newId(), u.id, t.id, message).also { store.invitations[it.id] = it }
        notifyInvitation("NEW_INVITATION", i, t.id, u)
        return invitation(i)
    }

    private fun answerInvitation(u: User, id: String, status: String): Map<String, Any?> {
        val i = store.invitations[id] ?: fail(404, "Invitation not found")
        val actor = if (status == "CANCELLED") i.senderId else i.receiverId
        if (u.id != actor) fail(403, "Not allowed on this invitation")
        if (i.status != "PENDING") fail(409, "Invitation is already ${i.status.lowercase()}")
        i.status = status; i.updatedAt = now()
        if (status == "ACCEPTED") store.befriend(i.senderId, i.receiverId)
        val type = mapOf("ACCEPTED" to "INVITATION_ACCEPTED", "DECLINED" to "INVITATION_DECLINED", "CANCELLED" to "INVITATION_CANCELLED")
        notifyInvitation(type.getValue(status), i, if (u.id == i.senderId) i.receiverId else i.senderId, u)
        return invitation(i)
    }

    // ---------------------------------------------------------------- chat helpers

    /** A conversation id (pair key) from the path, which may also be the friend's user id. */
    private fun conversation(u: User, key: String): String {
        val cid = if (store.users.containsKey(key)) store.conversationId(u.id, key) else key
        if (u.id !in cid.split("_")) fail(403, "Not your conversation")
        return cid
    }

    private fun setting(s: Setting) = mapOf("conversationId" to s.conversationId, "retentionPolicy" to s.retentionPolicy,
        "updatedByUserId" to s.updatedByUserId, "updatedAt" to s.updatedAt)

    private fun callLog(u: User, r: Req): Message {
        val t = other(u, r.json.s("recipientId").orEmpty())
        if (store.blocked(u.id, t.id)) fail(403, "Blocked")
        val type = r.json.s("callType")?.uppercase() ?: "AUDIO"
        val status = r.json.s("status")?.uppercase() ?: "COMPLETED"
        val seconds = r.json.l("duration") ?: 0L
        val label = if (type == "VIDEO") "video call" else "voice call"
        val m = Message(newId(), store.conversationId(u.id, t.id), u.id, t.id, when (status) {
            "MISSED", "NO_ANSWER" -> "Missed $label"
            "REJECTED", "DECLINED", "BUSY" -> "Declined $label"
            else -> label.replaceFirstChar { it.uppercase() } + if (seconds > 0) " (%d:%02d)".format(seconds / 60, seconds % 60) else ""
        })
        // mediaUrl carries the call type and fileName the status (made unique so rows are never merged).
        m.mediaType = "CALL"; m.mediaUrl = type; m.fileName = "${status}_${m.id.take(8)}"; m.fileSize = seconds
        return hub.post(m)
    }

    private fun upload(r: Req): Map<String, Any?> {
        val boundary = r.header("Content-Type")?.toMediaType()?.parameter("boundary") ?: fail(400, "multipart body expected")
        MultipartReader(Buffer().write(r.bytes), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: fail(400, "part \"file\" is missing")
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if (!disposition.contains("name=\"file\"")) continue
                val name = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)?.ifBlank { null } ?: "file"
                val type = part.headers["Content-Type"] ?: "application/octet-stream"
                val up = Upload(newId(), part.body.readByteArray(), type, name).also { store.uploads[it.id] = it }
                val mediaType = when {
                    type == "image/gif" -> "GIF"; type.startsWith("image/") -> "IMAGE"
                    type.startsWith("video/") -> "VIDEO"; type.startsWith("audio/") -> "AUDIO"; else -> "DOCUMENT"
                }
                return mapOf("fileUrl" to "http://${r.host}/uploads/${up.id}/${URLEncoder.encode(name, "UTF-8").replace("+", "%20")}",
                    "fileName" to name, "fileSize" to up.bytes.size.toLong(), "mediaType" to mediaType)
            }
        }
    }

    // ---------------------------------------------------------------- matching helpers

    private fun stats(u: User, poolType: String, orgId: String?): Map<String, Any?> {
        val pool = poolType.uppercase()
        fun inPool(p: String, o: String?) = p == pool && (pool == "GLOBAL" || o == orgId)
        val waiting = store.queue.values.filter { inPool(it.poolType, it.organizationId) }.mapNotNull { store.users[it.userId] }
        val opposite = when (u.gender) { "MALE" -> "FEMALE"; "FEMALE" -> "MALE"; else -> null }
        val matches = store.matches.values.count { inPool(it.poolType, it.organizationId) }.toLong()
        return mapOf("oppositeQueueCount" to waiting.count { it.gender == opposite }.toLong(),
            "myQueueCount" to waiting.count { it.gender == u.gender }.toLong(), "totalQueueCount" to waiting.size.toLong(),
            "activeCallUsersCount" to matches * 2, "activeMatchesCount" to matches, "totalActiveMatchingUsers" to waiting.size + matches * 2,
            "userGender" to u.gender, "oppositeGender" to opposite, "poolType" to pool, "organizationId" to orgId, "showDiscoveryPill" to true)
    }

    // ---------------------------------------------------------------- organizations and events

    private val webmail = setOf("gmail.com", "googlemail.com", "yahoo.com", "outlook.com", "hotmail.com", "icloud.com", "proton.me", "live.com")

    /** The organization of an email's domain; institutional domains (.edu, .ac.*) get one on first use. */
    private fun resolveOrganization(email: String): Organization {
        val domain = email.trim().lowercase().substringAfter('@', "")
        if (domain.isBlank() || '.' !in domain) fail(400, "A valid email is required")
        store.organizations.values.firstOrNull { domain == it.domain || domain.endsWith(".${it.domain}") }?.let { return it }
        val institutional = domain !in webmail && (domain.endsWith(".edu") || ".edu." in domain || ".ac." in domain)
        if (!institutional) fail(404, "No organization found for $domain")
        val name = domain.split('.').first().replaceFirstChar { it.uppercase() }
        return Organization(newId(), name, domain).also { store.organizations[it.id] = it }
    }

    private fun verifyOrganization(u: User, r: Req): Map<String, Any?> {
        val org = store.organizations[r.json.s("organizationId").orEmpty()] ?: fail(404, "Organization not found")
        val email = listOf("institutionalEmail", "email", "verificationToken").mapNotNull { r.json.s(it) }.firstOrNull { '@' in it }
        if (email != null) {
            val domain = email.trim().lowercase().substringAfter('@')
            if (domain != org.domain && !domain.endsWith(".${org.domain}")) fail(400, "Email is not on ${org.domain}")
        } else if (r.json.s("rollNumber").isNullOrBlank()) fail(400, "institutionalEmail or rollNumber is required")
        u.organizationId = org.id
        return store.organization(org)
    }

    private fun event(e: Event): Map<String, Any?> {
        val sold = store.tickets.filter { it.eventId == e.id }
        return mapOf("id" to e.id, "orgId" to e.orgId, "orgName" to (store.organizations[e.orgId]?.name ?: ""), "title" to e.title,
            "description" to e.description, "eventDate" to e.eventDate, "venue" to e.venue, "ticketPrice" to e.ticketPrice,
            "mediaType" to "IMAGE", "targetType" to "GLOBAL", "viewCount" to 0L, "clickCount" to 0L,
            "ticketsSold" to sold.size.toLong(), "totalRevenue" to sold.sumOf { it.amountPaid })
    }
}

fun availability(store: Store) = mapOf(
    "enabled" to store.matchingEnabled, "mode" to if (store.matchingEnabled) "FORCE_ENABLED" else "FORCE_DISABLED",
    "currentIstTime" to LocalTime.now(ZoneId.of("Asia/Kolkata")).withNano(0).toString(),
    "schedule" to mapOf("start" to "00:00:00", "end" to "23:59:59", "display" to "Always on (stand-in server)", "timezone" to "Asia/Kolkata"),
    "reason" to if (store.matchingEnabled) null else "Matching is switched off on this server",
)
