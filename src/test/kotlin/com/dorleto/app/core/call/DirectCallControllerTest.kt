/*
 * Exercises the direct-call controller against a stub back end, with a second signed-in user
 * acting as the friend who calls. Setup signs the app's user in, makes the friend a connection
 * through the invitation API, initialises notifications and the controller, and opens both chat
 * sockets. Each test drives the friend's side by sending signalling frames with `signal`. It then
 * advances the main looper with `until`, `settle` or `idleFor` so the controller's main-thread
 * work and timers run. Finally it checks the controller's flows, the frames the friend's socket
 * received and the notifications shown. The controller is a singleton object, so `hangUp` ends any
 * open call and closes both sockets before the next test.
 */
package com.dorleto.app.core.call

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.dorleto.app.BackendTest
import com.dorleto.app.Peer
import com.dorleto.app.core.notification.NotificationHelper
import com.dorleto.app.data.model.UserProfile
import com.dorleto.app.data.repository.AuthRepository
import com.dorleto.app.data.repository.ChatRepository
import com.dorleto.app.next
import com.dorleto.stubserver.StubServer
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue

/** Friend calls through DirectCallController: a friend (a second user on the chat socket) calls the app's user. */
@RunWith(RobolectricTestRunner::class)
class DirectCallControllerTest : BackendTest() {
    private lateinit var me: UserProfile
    private lateinit var chat: ChatRepository
    private lateinit var friend: Peer
    private lateinit var friendSocket: WebSocket
    /**
     * Frames the friend's socket receives, queued in arrival order; tests take them with
     * `next(type)` or scan them with `none`.
     */
    private lateinit var friendFrames: LinkedBlockingQueue<JsonObject>
    /**
     * Read from the singleton controller's flow on every access, so each use sees the current
     * state.
     */
    private val state get() = DirectCallController.callState.value
    /**
     * Notifications currently shown according to Robolectric's notification manager shadow; a
     * cancelled one is no longer listed, which is what the empty checks after accept and decline
     * rely on.
     */
    private val posted get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Kotlin's `toString` on a null `CharSequence?` gives the text "null", so a missing title
     * fails the comparison instead of throwing.
     */
    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** The app's user signed in and befriended with ann_1; both on the chat socket; the controller started as the app starts it. */
    @Before
    fun signInAndConnect() = runBlocking {
        friend = Peer(server, "ann@example.org", username = "ann_1")
        me = AuthRepository(context).googleLogin(StubServer.idToken("bob@example.org")).getOrThrow().user
        chat = ChatRepository(context)
        // The app's user sends the invitation; the friend then reads its received list, which must
        // hold exactly one entry or `single` throws, and accepts that entry by its id.
        chat.sendInvite(targetUserId = friend.id, targetUsername = "ann_1")
        val invitation = friend.call("GET", "api/v1/social/invitations").getAsJsonArray("received").single().asJsonObject
        friend.call("POST", "api/v1/social/invitations/${invitation["id"].asString}/accept")
        // Reloaded after the acceptance so the repository's connection list includes the friend
        // before any call arrives.
        chat.loadConnections()
        NotificationHelper.init(context)
        DirectCallController.init(context, chat)
        // The pair from `socket` is destructured into the friend's socket and its frame queue.
        friend.socket("ws/chat").let { (ws, frames) -> friendSocket = ws; friendFrames = frames }
        chat.connectWebSocket()
        // Waits until the app's socket is open, so offers sent by the tests reach it.
        until { chat.isConnected.value }
    }

    @After
    fun hangUp() {
        // Tests that already end idle skip this, so no extra end frame is sent.
        if (state != CallState.IDLE) DirectCallController.endCall()
        chat.disconnectWebSocket()
        // Code 1000 is the normal WebSocket closure.
        friendSocket.close(1000, null)
    }

    /** Runs the main looper (where the controller works) until [condition] holds, for up to 10 s. */
    private fun until(condition: () -> Boolean) {
        // The deadline is fixed once; `check` throws "timed out" when it passes before the
        // condition holds.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs the tasks queued on Robolectric's main looper; the sleep gives the socket
            // threads time to deliver frames between passes.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Runs the main looper for half a second, for frames that must not come. */
    private fun settle() {
        // Unlike `until` there is no condition: the whole window always elapses, so frames that
        // should not be sent have time to arrive before a test asserts they are absent.
        val end = System.currentTimeMillis() + 500
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    /**
     * Sends a JSON frame with `type`, `recipientId` set to the app user's id and the extra pairs
     * spread into the same map; nested maps become nested JSON objects.
     */
    private fun WebSocket.signal(type: String, vararg fields: Pair<String, Any>) =
        send(Gson().toJson(mapOf("type" to type, "recipientId" to me.id, *fields)))

    /** The friend's voice-call offer, as its WebRTC stand-in would write it, reaching the app. */
    private fun friendCalls() {
        friendSocket.signal("CALL_OFFER", "callType" to "AUDIO", "sdp" to mapOf("type" to "offer", "sdp" to OFFER))
        until { state == CallState.INCOMING }
    }

    @Test
    fun `an accepted call connects, counts its time and ends on both sides`() {
        friendCalls()
        assertEquals("ann_1", DirectCallController.activeFriendUsername.value)
        // The ringing notification names the caller resolved from its id.
        assertEquals("Incoming Voice Call" to "ann_1 is calling you...", posted.single().let { it.title to it.text })

        DirectCallController.acceptCall()
        shadowOf(Looper.getMainLooper()).idle() // the media manager's signalling collectors start on the main looper
        assertEquals(CallState.CONNECTED, state)
        // Accepting clears the ringing notification.
        assertTrue(posted.isEmpty())
        // The answer must keep the media section id that `OFFER` declares.
        assertTrue(friendFrames.next("CALL_ANSWER")["sdp"].asJsonObject["sdp"].asString.contains("a=mid:0"))
        // The app's own candidate comes first; the friend's candidate then completes the exchange
        // so the media manager can report connected.
        friendFrames.next("ICE_CANDIDATE")
        friendSocket.signal("ICE_CANDIDATE", "candidate" to mapOf("candidate" to CANDIDATE, "sdpMid" to "0", "sdpMLineIndex" to 0))
        // `!!` also asserts that accepting created a media manager.
        val media = DirectCallController.directCallManager.value!!
        until { media.callConnected.value }
        // Advancing the looper clock by 3 s gives a duration of exactly 3, so the counter runs on
        // looper time rather than wall time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(3L, DirectCallController.callDurationSeconds.value)

        DirectCallController.endCall()
        // Ending locally sends `CALL_END` to the friend and clears the media manager.
        friendFrames.next("CALL_END")
        assertEquals(CallState.IDLE, state)
        assertNull(DirectCallController.directCallManager.value)
    }

    @Test
    fun `a call the friend ends is closed without an end sent back`() {
        friendCalls()
        DirectCallController.acceptCall()
        friendFrames.next("CALL_ANSWER")

        friendSocket.signal("CALL_END")
        until { state == CallState.IDLE }
        assertNull(DirectCallController.directCallManager.value)
        // `settle` gives any reply time to arrive; the controller must not echo an end the friend
        // started.
        settle()
        assertTrue(friendFrames.none { it["type"].asString == "CALL_END" })
    }

    @Test
    fun `after the activity is recreated an offer still rings once instead of being rejected as busy`() {
        // A second `init` as after activity recreation; the offer must still ring and draw no
        // `CALL_REJECT`, as a second set of collectors would see a call already ringing and answer
        // busy.
        DirectCallController.init(context, chat)
        shadowOf(Looper.getMainLooper()).idle() // its collectors start on the main looper
        friendCalls()
        settle()
        assertEquals(CallState.INCOMING, state)
        assertTrue(friendFrames.none { it["type"].asString == "CALL_REJECT" })
    }

    @Test
    fun `a declined call is rejected towards the friend, and a second caller meanwhile gets busy`() {
        friendCalls()
        // A third user who is not a connection calls with video while the first call is still
        // ringing.
        val other = Peer(server, "cy@example.org", username = "cy_2")
        val (otherSocket, otherFrames) = other.socket("ws/chat")
        otherSocket.signal("CALL_OFFER", "callType" to "VIDEO", "sdp" to mapOf("type" to "offer", "sdp" to OFFER))
        until { otherFrames.any { it["type"].asString == "CALL_REJECT" } }
        // The busy reply leaves the ringing call's friend as the active one.
        assertEquals(friend.id, DirectCallController.activeFriendId.value)

        DirectCallController.declineCall()
        // Declining sends `CALL_REJECT` to the caller and removes the ringing notification.
        friendFrames.next("CALL_REJECT")
        assertEquals(CallState.IDLE, state)
        assertTrue(posted.isEmpty())
        // Closed here because `hangUp` knows only the friend's socket.
        otherSocket.close(1000, null)
    }

    @Test
    fun `a call left ringing for 45 s becomes a missed call`() {
        friendCalls()
        // 44 s of looper time is still inside the ringing window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44))
        assertEquals(CallState.INCOMING, state)

        // One more second reaches 45 s: the controller sends `CALL_REJECT` and shows a single
        // missed-call notification in place of the ringing one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        friendFrames.next("CALL_REJECT")
        assertEquals(CallState.IDLE, state)
        assertEquals("Missed Voice Call" to "ann_1 called you", posted.single().let { it.title to it.text })
    }

    private companion object {
        /**
         * A minimal audio offer with one media section whose id is 0, the value the answer check
         * in the first test looks for.
         */
        const val OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\na=msid:ann ann-audio\r\n"
        const val CANDIDATE = "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"
    }
}
