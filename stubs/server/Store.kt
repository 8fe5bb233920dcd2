// Part of the stand-in for the app's back end (see StubServer.kt), not the real service: runs and tests on this machine only.
package com.dorleto.stubserver

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

// In-memory state of the stand-in back end. Every read and write happens under `synchronized(store)`
// (the HTTP dispatcher and the socket listeners both take that lock), so tests that touch the state
// directly should do the same.

fun now(): String = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
fun newId(): String = UUID.randomUUID().toString()

class User(val id: String, var email: String) {
    var username = ""
    var displayName: String? = null
    var googleSub: String? = null
    var gender = "UNSPECIFIED"            // MALE | FEMALE | UNSPECIFIED
    var isOnboarded = false
    var role = "ROLE_USER"
    var avatarUrl: String? = null
    var avatarVersion: Long? = null
    var organizationId: String? = null
    var verifiedByAdmin = false
    var likeCount = 0L
    val createdAt = now()
    var lastSeenAt: String? = null
    var inactive = false                   // set by tests (StubServer.markAccount): sign-in and every call answer 403
    var deleted = false
    var deletionRequestedAt: String? = null
    var scheduledDeletionAt: String? = null
    var host: String? = null               // Host header of the user's last request (to build socket URLs)
    val fcmTokens = mutableMapOf<String, String>()   // deviceId -> FCM token
}

class Message(
    val id: String, val conversationId: String, val senderId: String, val recipientId: String,
    var content: String, val sentAt: String = now(),
) {
    var status = "SENT"                    // SENT | DELIVERED | READ
    var mediaUrl: String? = null
    var mediaType: String? = null          // IMAGE | VIDEO | AUDIO | DOCUMENT | CALL | GIF
    var fileName: String? = null
    var fileSize: Long? = null
    var isEdited = false; var editedAt: String? = null
    var isDeleted = false; var deletedAt: String? = null
    var deliveredAt: String? = null; var readAt: String? = null
    var replyToContent: String? = null; var replyToSenderName: String? = null; var replyToMessageId: String? = null
    var isViewOnce = false; var isViewed = false; var viewedAt: String? = null
    var isSaved = false; var savedByUserId: String? = null; var savedAt: String? = null
    var expiresAt: String? = null
    val hiddenFor = mutableSetOf<String>() // "delete for me" and "clear chat"

    fun toJson() = mapOf(
        "id" to id, "conversationId" to conversationId, "senderId" to senderId, "recipientId" to recipientId,
        "content" to content, "status" to status, "mediaUrl" to mediaUrl, "mediaType" to mediaType,
        "fileName" to fileName, "fileSize" to fileSize, "isEdited" to isEdited, "editedAt" to editedAt,
        "isDeleted" to isDeleted, "deletedAt" to deletedAt, "sentAt" to sentAt, "deliveredAt" to deliveredAt,
        "readAt" to readAt, "replyToContent" to replyToContent, "replyToSenderName" to replyToSenderName,
        "replyToMessageId" to replyToMessageId, "isStarred" to false, "isPinned" to false,
        "isViewOnce" to isViewOnce, "isViewed" to isViewed, "viewedAt" to viewedAt, "isSaved" to isSaved,
        "savedByUserId" to savedByUserId, "savedAt" to savedAt, "expiresAt" to expiresAt,
        "allViewedAt" to if (isViewOnce) viewedAt else readAt,
    )
}

class Invitation(val id: String, val senderId: String, val receiverId: String, val message: String?) {
    var status = "PENDING"                 // PENDING | ACCEPTED | DECLINED | CANCELLED
    val createdAt = now()
    var updatedAt = createdAt
}

class Friendship(val id: String, val a: String, val b: String, val connectedAt: String = now())
class Block(val id: String, val blockerId: String, val blockedId: String, val blockedAt: String = now())
class Organization(val id: String, val name: String, val domain: String, val createdAt: String = now())
class Upload(val id: String, val bytes: ByteArray, val contentType: String, val fileName: String)
class Setting(val conversationId: String, var retentionPolicy: String = "24_HOURS") {
    var updatedByUserId: String? = null; var updatedAt: String? = null
}
class QueueEntry(val userId: String, val poolType: String, val organizationId: String?, val since: Long = System.nanoTime())
class Match(
    val id: String, val roomId: String, val initiatorId: String, val otherId: String,
    val poolType: String, val organizationId: String?, val startedAt: String = now(),
) {
    fun peerOf(userId: String) = if (userId == initiatorId) otherId else initiatorId
    fun has(userId: String) = userId == initiatorId || userId == otherId
}
class Event(
    val id: String, val orgId: String, val title: String, val eventDate: String,
    val ticketPrice: Double = 0.0, val description: String? = null, val venue: String? = null,
)
class Ticket(val id: String, val eventId: String, val userId: String, val amountPaid: Double, val code: String)

class Store {
    val users = LinkedHashMap<String, User>()              // by id
    val sessions = HashMap<String, String>()               // session token -> user id
    val friendships = LinkedHashMap<String, Friendship>()  // by conversation id (pair key)
    val invitations = LinkedHashMap<String, Invitation>()
    val follows = HashSet<Pair<String, String>>()          // (follower, followed)
    val likes = HashSet<Triple<String, String, String>>()  // (liker, liked, matchId or "")
    val blocks = ArrayList<Block>()
    val messages = LinkedHashMap<String, Message>()
    val settings = HashMap<String, Setting>()              // by conversation id
    val uploads = HashMap<String, Upload>()
    val organizations = LinkedHashMap<String, Organization>()
    val events = LinkedHashMap<String, Event>()
    val tickets = ArrayList<Ticket>()
    val reports = ArrayList<Map<String, Any?>>()
    val feedback = ArrayList<Map<String, Any?>>()
    val skippedSuggestions = HashSet<Pair<String, String>>()
    val queue = LinkedHashMap<String, QueueEntry>()        // waiting users, oldest first
    val matches = LinkedHashMap<String, Match>()           // active matches by id
    val lastPeer = HashMap<String, String>()
    var matchingEnabled = true
    /** How long a read message lives under the AFTER_VIEWING retention policy. */
    var afterViewingMillis = 60_000L

    fun userByEmail(email: String) = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
    fun conversationId(a: String, b: String) = if (a < b) "${a}_$b" else "${b}_$a"
    fun areFriends(a: String, b: String) = friendships.containsKey(conversationId(a, b))
    fun blocked(a: String, b: String) = blocks.any { (it.blockerId == a && it.blockedId == b) || (it.blockerId == b && it.blockedId == a) }
    fun friendsOf(id: String) = friendships.values.mapNotNull { if (it.a == id) it.b else if (it.b == id) it.a else null }
    fun matchOf(userId: String) = matches.values.firstOrNull { it.has(userId) }
    fun setting(cid: String) = settings.getOrPut(cid) { Setting(cid) }
    fun usernameTaken(name: String, except: String? = null) =
        users.values.any { it.id != except && it.username.equals(name, ignoreCase = true) }

    fun profile(u: User) = mapOf(
        "id" to u.id, "username" to u.username, "email" to u.email, "displayName" to u.displayName,
        "avatarUrl" to u.avatarUrl, "avatarVersion" to u.avatarVersion, "gender" to u.gender,
        "isOnboarded" to u.isOnboarded, "role" to u.role, "organizationId" to u.organizationId,
        "organizationName" to u.organizationId?.let { organizations[it]?.name },
        "likeCount" to u.likeCount, "createdAt" to u.createdAt, "lastSeenAt" to u.lastSeenAt,
        "deletionRequestedAt" to u.deletionRequestedAt, "scheduledDeletionAt" to u.scheduledDeletionAt,
    )

    fun organization(o: Organization) = mapOf(
        "id" to o.id, "name" to o.name, "domain" to o.domain, "description" to null, "logoUrl" to null,
        "isVerified" to true, "memberCount" to users.values.count { it.organizationId == o.id }.toLong(),
        "createdAt" to o.createdAt,
    )

    /** FRIENDS, PENDING_SENT, PENDING_RECEIVED or NONE, as seen by [me]. */
    fun relationship(me: String, other: String) = when {
        areFriends(me, other) -> "FRIENDS"
        invitations.values.any { it.status == "PENDING" && it.senderId == me && it.receiverId == other } -> "PENDING_SENT"
        invitations.values.any { it.status == "PENDING" && it.senderId == other && it.receiverId == me } -> "PENDING_RECEIVED"
        else -> "NONE"
    }

    fun befriend(a: String, b: String): Friendship =
        friendships.getOrPut(conversationId(a, b)) { Friendship(newId(), a, b) }

    /** Sets or clears a read message's expiry from its conversation's retention policy. */
    fun applyExpiry(m: Message) {
        val readAt = m.readAt
        val ttl = when (setting(m.conversationId).retentionPolicy) {
            "AFTER_VIEWING" -> afterViewingMillis
            "24_HOURS" -> 24 * 3600_000L
            "7_DAYS" -> 7 * 24 * 3600_000L
            else -> null
        }
        m.expiresAt = if (readAt == null || ttl == null || m.isSaved || m.isDeleted) null
        else Instant.parse(readAt).plusMillis(ttl).toString()
    }
}
