// Part of the stand-in for the app's back end (see StubServer.kt), not the real service: runs and tests on this machine only.
package com.dorleto.stubserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The three sockets (chat, matching, call signalling) and the operations that both REST and the
 * sockets perform (chat messages, read receipts, matching and match ends), since each of them pushes
 * events to connected users. Callers hold `synchronized(store)`.
 */
class Hub(private val store: Store, private val gson: Gson, private val timer: ScheduledExecutorService) {
    private val chat = HashMap<String, MutableSet<WebSocket>>()           // user id -> chat sockets
    private val matching = HashMap<String, MutableSet<WebSocket>>()       // user id -> matching sockets
    private val rooms = HashMap<String, MutableMap<String, WebSocket>>()  // room id -> user id -> call socket
    private val unstable = HashSet<String>()                              // users whose call socket dropped
    private val heldCalls = HashMap<String, MutableList<Map<String, Any?>>>() // offline user id -> call frames for them
    /** host:port of this server, for socket URLs when a user's own Host header is unknown. */
    var selfHost = "127.0.0.1:8080"

    fun isOnline(id: String) = !chat[id].isNullOrEmpty()
    private fun send(ws: WebSocket, frame: Map<String, Any?>) = ws.send(gson.toJson(frame))
    fun toChat(id: String, vararg f: Pair<String, Any?>) = mapOf(*f).let { m -> chat[id]?.toList()?.forEach { send(it, m) } }
    fun toMatching(id: String, type: String, payload: Any?, matchId: String? = null) {
        val m = mapOf("type" to type, "matchId" to matchId, "payload" to payload, "timestamp" to now())
        matching[id]?.toList()?.forEach { send(it, m) }
    }
    private fun toBoth(msg: Message, vararg f: Pair<String, Any?>) {
        toChat(msg.senderId, *f); if (msg.recipientId != msg.senderId) toChat(msg.recipientId, *f)
    }

    /** Closes every socket of a user (account marked inactive or deleted). */
    fun disconnect(id: String) =
        (chat[id].orEmpty() + matching[id].orEmpty() + rooms.values.mapNotNull { it[id] }).forEach { it.close(4003, "Account disabled") }

    // ---------------------------------------------------------------- socket listeners

    private fun listener(
        onOpen: (WebSocket) -> Unit, onText: (WebSocket, JsonObject) -> Unit, onGone: (WebSocket, Int) -> Unit,
    ) = object : WebSocketListener() {
        private var gone = false
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(store) { onOpen(webSocket) }
        override fun onMessage(webSocket: WebSocket, text: String) {
            if (text.trim().equals("ping", ignoreCase = true)) { webSocket.send("pong"); return }
            val json = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
            synchronized(store) {
                try { onText(webSocket, json) } catch (e: ApiError) {
                    send(webSocket, mapOf("type" to "ERROR", "status" to e.code, "message" to e.message))
                }
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); end(webSocket, code) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = end(webSocket, 1006)
        private fun end(ws: WebSocket, code: Int) = synchronized(store) { if (!gone) { gone = true; onGone(ws, code) } }
    }

    private fun presence(u: User) = arrayOf(
        "type" to "USER_PRESENCE", "userId" to u.id, "status" to if (isOnline(u.id)) "ONLINE" else "OFFLINE",
        "lastSeenAt" to u.lastSeenAt,
    )

    fun chatListener(u: User) = listener(
        onOpen = { ws ->
            val first = !isOnline(u.id)
            chat.getOrPut(u.id) { mutableSetOf() }.add(ws)
            if (first) store.friendsOf(u.id).forEach { toChat(it, *presence(u)) }
            // A call placed while this user was offline (they got its push) rings now, on the socket the app keeps: one
            // that the app replaces while it opens is gone within a moment, and the frames wait for the next one.
            timer.schedule({ synchronized(store) { if (ws in chat[u.id].orEmpty()) heldCalls.remove(u.id)?.forEach { send(ws, it) } } },
                500, TimeUnit.MILLISECONDS)
            // Messages that waited for this user are now delivered.
            val t = now()
            store.messages.values.filter { it.recipientId == u.id && it.status == "SENT" }
                .onEach { it.status = "DELIVERED"; it.deliveredAt = t }
                .map { it.senderId }.distinct()
                .forEach { toChat(it, "type" to "MESSAGES_DELIVERED", "recipientId" to u.id, "deliveredAt" to t) }
        },
        onText = { ws, j ->
            val to = j.s("recipientId")
            when (val type = j.s("type")) {
                "SEND_MESSAGE" -> sendMessage(u, j)
                "MARK_READ" -> markRead(u, to ?: fail(400, "recipientId is required"))
                "CHECK_PRESENCE" -> store.users[to]?.let { send(ws, mapOf(*presence(it))) }
                "TYPING" -> if (to != null && store.areFriends(u.id, to))
                    toChat(to, "type" to "TYPING", "senderId" to u.id, "recipientId" to to)
                "EDIT_MESSAGE" -> editMessage(u, j.s("messageId").orEmpty(), j.s("content").orEmpty())
                "DELETE_MESSAGE" -> deleteMessage(u, j.s("messageId").orEmpty())
                "DELETE_FOR_ME" -> deleteForMe(u, j.s("messageId").orEmpty())
                "MARK_VIEW_ONCE_OPENED" -> openViewOnce(u, j.s("messageId").orEmpty())
                "CALL_OFFER", "CALL_ANSWER", "CALL_REJECT", "CALL_END", "ICE_CANDIDATE" -> {
                    if (to == null || store.users[to] == null) fail(404, "Recipient not found")
                    if (store.blocked(u.id, to)) fail(403, "Blocked")
                    val frame = mapOf("type" to type, "senderId" to u.id, "recipientId" to to, "callType" to j.s("callType"),
                        "sdp" to j.get("sdp"), "candidate" to j.get("candidate"))
                    if (isOnline(to) && to !in heldCalls) toChat(to, *frame.toList().toTypedArray()) // after any held ones
                    else if (type == "CALL_REJECT" || type == "CALL_END") heldCalls[to]?.removeAll { it["senderId"] == u.id }
                    else heldCalls.getOrPut(to) { mutableListOf() }.add(frame)
                }
                else -> fail(400, "Unknown message type: $type")
            }
        },
        onGone = { ws, _ ->
            chat[u.id]?.remove(ws)
            if (!isOnline(u.id)) {
                u.lastSeenAt = now()
                store.friendsOf(u.id).forEach { toChat(it, *presence(u)) }
            }
        },
    )

    fun matchingListener(u: User) = listener(
        onOpen = { ws -> matching.getOrPut(u.id) { mutableSetOf() }.add(ws) },
        onText = { _, _ -> },   // the app sends only text pings here
        onGone = { ws, _ -> matching[u.id]?.remove(ws); if (matching[u.id].isNullOrEmpty()) store.queue.remove(u.id) }, // gone: no longer waiting
    )

    fun callListener(u: User, m: Match) = listener(
        onOpen = { ws ->
            val room = rooms.getOrPut(m.roomId) { mutableMapOf() }
            room[u.id] = ws
            if (unstable.remove(u.id)) toMatching(m.peerOf(u.id), "PARTNER_CONNECTION_RESTORED", null, m.id)
            if (room.size == 2) room.values.forEach { send(it, signal("PEER_JOINED", m, u.id, null)) }
        },
        onText = { _, j ->
            val peer = rooms[m.roomId]?.get(m.peerOf(u.id)) ?: return@listener
            when (val type = j.s("type")) {
                "OFFER", "ANSWER", "ICE_CANDIDATE", "REACTION" -> send(peer, signal(type, m, u.id, j.get("payload")))
                "REQUEST_VIDEO" -> send(peer, signal("VIDEO_REQUESTED", m, u.id, null))
                "RESPOND_VIDEO" -> send(peer, signal("VIDEO_STATE_CHANGED", m, u.id,
                    mapOf("accepted" to (j.get("payload")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false))))
                else -> fail(400, "Unknown message type: $type")
            }
        },
        onGone = { ws, code ->
            val room = rooms[m.roomId]
            if (room != null && room[u.id] === ws) {
                room.remove(u.id)
                val peer = m.peerOf(u.id)
                if (code == 1000) room[peer]?.let { send(it, signal("PEER_LEFT", m, u.id, null)) }
                else if (store.matches.containsKey(m.id)) {
                    // Dropped without a close: the partner waits, and the match ends if no rejoin.
                    unstable.add(u.id)
                    toMatching(peer, "PARTNER_CONNECTION_UNSTABLE",
                        mapOf("timeoutSeconds" to 15, "message" to "Partner connection unstable. Waiting up to 15s..."), m.id)
                    timer.schedule({
                        synchronized(store) {
                            if (store.matches.containsKey(m.id) && rooms[m.roomId]?.containsKey(u.id) != true) {
                                unstable.remove(u.id); endMatch(m, u.id, "PARTNER_DISCONNECTED")
                            }
                        }
                    }, 15, TimeUnit.SECONDS)
                }
            }
        },
    )

    private fun signal(type: String, m: Match, senderId: String, payload: Any?) = mapOf(
        "type" to type, "roomId" to m.roomId, "senderId" to senderId, "payload" to payload, "timestamp" to now(),
    )

    // ---------------------------------------------------------------- chat

    fun sendMessage(u: User, j: JsonObject): Message {
        val to = j.s("recipientId") ?: fail(400, "recipientId is required")
        store.users[to] ?: fail(404, "Recipient not found")
        if (!store.areFriends(u.id, to)) fail(403, "You can only message your connections")
        val m = Message(newId(), store.conversationId(u.id, to), u.id, to, j.s("content").orEmpty()).apply {
            mediaUrl = j.s("mediaUrl"); mediaType = j.s("mediaType")?.uppercase()
            fileName = j.s("fileName"); fileSize = j.l("fileSize")
            replyToMessageId = j.s("replyToMessageId"); replyToSenderName = j.s("replyToSenderName")
            replyToContent = j.s("replyToContent"); isViewOnce = j.b("isViewOnce") ?: false
        }
        if (m.content.isBlank() && m.mediaUrl == null) fail(400, "Message is empty")
        return post(m)
    }

    fun post(m: Message): Message {
        store.messages[m.id] = m
        if (isOnline(m.recipientId)) { m.status = "DELIVERED"; m.deliveredAt = now() }
        toBoth(m, "type" to "MESSAGE_RECEIVED", "message" to m.toJson())
        return m
    }

    fun message(u: User, id: String): Message {
        val m = store.messages[id] ?: fail(404, "Message not found")
        if (u.id != m.senderId && u.id != m.recipientId) fail(403, "Not your conversation")
        return m
    }

    fun markRead(u: User, friendId: String): Int {
        val t = now()
        val unread = store.messages.values.filter { it.senderId == friendId && it.recipientId == u.id && it.status != "READ" }
        unread.forEach { it.status = "READ"; it.readAt = t; if (it.deliveredAt == null) it.deliveredAt = t; store.applyExpiry(it) }
        if (unread.isNotEmpty()) toChat(friendId, "type" to "MESSAGES_READ", "conversationId" to store.conversationId(u.id, friendId),
            "readerId" to u.id, "readAt" to t)
        return unread.size
    }

    fun editMessage(u: User, id: String, content: String): Message {
        val m = message(u, id)
        if (m.senderId != u.id || m.isDeleted) fail(403, "Only the sender can edit this message")
        if (content.isBlank()) fail(400, "content is required")
        m.content = content; m.isEdited = true; m.editedAt = now()
        toBoth(m, "type" to "MESSAGE_EDITED", "messageId" to m.id, "message" to m.toJson())
        return m
    }

    fun deleteMessage(u: User, id: String): Message {
        val m = message(u, id)
        if (m.senderId != u.id) fail(403, "Only the sender can delete this message for everyone")
        m.isDeleted = true; m.deletedAt = now(); m.content = ""
        m.mediaUrl = null; m.mediaType = null; m.fileName = null; m.fileSize = null; m.expiresAt = null
        toBoth(m, "type" to "MESSAGE_DELETED", "messageId" to m.id, "conversationId" to m.conversationId, "message" to m.toJson())
        return m
    }

    fun deleteForMe(u: User, id: String): Message {
        val m = message(u, id)
        m.hiddenFor.add(u.id)
        toChat(u.id, "type" to "MESSAGE_DELETED", "messageId" to m.id, "conversationId" to m.conversationId)
        return m
    }

    fun openViewOnce(u: User, id: String): Message {
        val m = message(u, id)
        if (!m.isViewOnce) fail(400, "Not a view-once message")
        if (m.recipientId != u.id) fail(403, "Only the recipient opens a view-once message")
        if (!m.isViewed) {
            val t = now()
            m.isViewed = true; m.viewedAt = t
            if (m.readAt == null) { m.status = "READ"; m.readAt = t; store.applyExpiry(m) }
            toBoth(m, "type" to "VIEW_ONCE_OPENED", "messageId" to m.id, "conversationId" to m.conversationId,
                "viewerId" to u.id, "viewedAt" to t, "message" to m.toJson())
        }
        return m
    }

    fun setSaved(u: User, id: String, saved: Boolean): Message {
        val m = message(u, id)
        m.isSaved = saved; m.savedByUserId = if (saved) u.id else null; m.savedAt = if (saved) now() else null
        store.applyExpiry(m)
        if (saved) toBoth(m, "type" to "MESSAGE_SAVED", "messageId" to m.id, "conversationId" to m.conversationId,
            "savedByUserId" to u.id, "savedAt" to m.savedAt)
        else toBoth(m, "type" to "MESSAGE_UNSAVED", "messageId" to m.id, "conversationId" to m.conversationId)
        return m
    }

    fun setRetention(u: User, cid: String, policy: String): Setting {
        val s = store.setting(cid)
        s.retentionPolicy = policy; s.updatedByUserId = u.id; s.updatedAt = now()
        store.messages.values.filter { it.conversationId == cid }.forEach { store.applyExpiry(it) }
        cid.split("_").forEach { toChat(it, "type" to "RETENTION_POLICY_UPDATED", "conversationId" to cid,
            "retentionPolicy" to policy, "updatedByUserId" to u.id, "updatedAt" to s.updatedAt) }
        return s
    }

    /** Removes read messages whose retention has run out (run every second by StubServer). */
    fun sweepExpired() {
        val t = Instant.now()
        store.messages.values.filter { it.expiresAt != null && !it.isSaved && !Instant.parse(it.expiresAt).isAfter(t) }
            .forEach { store.messages.remove(it.id); toBoth(it, "type" to "MESSAGE_EXPIRED", "messageId" to it.id, "conversationId" to it.conversationId) }
    }

    fun profileChanged(u: User) = store.friendsOf(u.id).forEach {
        toChat(it, "type" to "FRIEND_PROFILE_UPDATED", "userId" to u.id, "username" to u.username, "avatarUrl" to u.avatarUrl)
    }

    // ---------------------------------------------------------------- matching

    fun session(m: Match, forId: String): Map<String, Any?> {
        val me = store.users.getValue(forId)
        val peer = store.users.getValue(m.peerOf(forId))
        return mapOf(
            "matchId" to m.id, "roomId" to m.roomId, "state" to "VOICE_ACTIVE", "poolType" to m.poolType,
            "organizationId" to m.organizationId, "organizationName" to m.organizationId?.let { store.organizations[it]?.name },
            "peer" to store.profile(peer), "isInitiator" to (forId == m.initiatorId),
            "callServiceWsUrl" to "ws://${me.host ?: selfHost}/ws/call", "startedAt" to m.startedAt,
            "isFriend" to store.areFriends(forId, peer.id), "isFollowed" to store.follows.contains(forId to peer.id),
        )
    }

    /** Queues [u], or pairs it at once with a waiting user of the same pool (MATCH_FOUND to both). */
    fun startMatching(u: User, poolType: String, orgId: String?): Map<String, Any?> {
        if (!store.matchingEnabled) fail(400, "MATCHING_UNAVAILABLE: matching is switched off")
        val pool = poolType.uppercase()
        if (pool != "GLOBAL" && pool != "ORGANIZATION") fail(400, "Unknown poolType: $poolType")
        val org = if (pool == "ORGANIZATION") (orgId ?: u.organizationId) else null
        if (pool == "ORGANIZATION" && (org == null || org != u.organizationId)) fail(403, "Verify your campus email to join this pool")
        store.matchOf(u.id)?.let { endMatch(it, u.id, "USER_LEFT") }
        store.queue.remove(u.id)
        val opposite = if (u.gender == "MALE") "FEMALE" else if (u.gender == "FEMALE") "MALE" else null
        val partner = store.queue.values
            .filter { it.poolType == pool && it.organizationId == org && !store.blocked(u.id, it.userId) }
            .sortedWith(compareBy({ store.lastPeer[u.id] == it.userId }, { store.users[it.userId]?.gender != opposite }, { it.since }))
            .firstOrNull()
        if (partner == null) {
            store.queue[u.id] = QueueEntry(u.id, pool, org)
            return mapOf("status" to "WAITING", "message" to "Searching for a match", "queuePosition" to store.queue.size)
        }
        store.queue.remove(partner.userId)
        val m = Match(newId(), newId(), initiatorId = partner.userId, otherId = u.id, poolType = pool, organizationId = org)
        store.matches[m.id] = m
        listOf(m.initiatorId, m.otherId).forEach { toMatching(it, "MATCH_FOUND", session(m, it), m.id) }
        return mapOf("status" to "VOICE_ACTIVE", "message" to "Match found", "session" to session(m, u.id))
    }

    /** Ends a match: the partner gets MATCH_ENDED (reason) and, if in the call room, PEER_LEFT. */
    fun endMatch(m: Match, byId: String, reason: String) {
        if (store.matches.remove(m.id) == null) return
        val peer = m.peerOf(byId)
        store.lastPeer[byId] = peer; store.lastPeer[peer] = byId
        toMatching(peer, "MATCH_ENDED", reason, m.id)
        rooms.remove(m.roomId)?.get(peer)?.let { send(it, signal("PEER_LEFT", m, byId, null)) }
    }
}
