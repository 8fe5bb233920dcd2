/*
 * Sets up a real friend call between the app's user and a second user whose chat socket answers by
 * hand. It then shows the call screen over that connected call, in turn for the incoming,
 * outgoing, connected voice and connected video states. The state and video flag are Compose
 * state, so assigning them recomposes the screen. Taps on the screen's callbacks are recorded in
 * order, while the mute, speaker and video buttons act on the manager, whose flags are read after
 * waitFor runs the main looper.
 */
package com.dorleto.app.ui.call

import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dorleto.app.BackendTest
import com.dorleto.app.Peer
import com.dorleto.app.core.call.CallState
import com.dorleto.app.core.webrtc.DirectWebRtcCallManager
import com.dorleto.app.data.repository.AuthRepository
import com.dorleto.app.data.repository.ChatRepository
import com.dorleto.app.next
import com.dorleto.app.ui.theme.StrangleTheme
import com.dorleto.stubserver.StubServer
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The friend call overlay over a call between the app's user and a friend's phone, against the stand-in back end. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DirectCallScreenTest : BackendTest() {
    /**
     * Compose effects run on a StandardTestDispatcher, which queues their coroutines until the
     * test clock runs them.
     */
    @get:Rule val compose = createComposeRule(StandardTestDispatcher())

    /** Waits up to 10 s, running the main looper (where the call works) and letting the UI settle between checks. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle(); condition() }

    @Test
    fun `incoming, outgoing and connected voice and video screens reach their callbacks and the call`() {
        val friend = Peer(server, "bob@example.org", username = "bob_b")
        // The friend's chat socket and its received frames, opened before the app connects.
        val (friendSocket, friendFrames) = friend.socket("ws/chat")
        val me = runBlocking { AuthRepository(context).googleLogin(StubServer.idToken("ann@example.org")).getOrThrow().user }
        server.withStore { it.befriend(me.id, friend.id) }
        val chat = ChatRepository(context).apply { connectWebSocket() }
        waitFor { chat.isConnected.value }

        // The friend's phone answers the offer with the same media and sends its candidate.
        val call = DirectWebRtcCallManager(context, chat, friend.id, isInitiator = true, isVideoCall = false) {}
        shadowOf(Looper.getMainLooper()).idle() // its collectors start on the main thread
        val offer = friendFrames.next("CALL_OFFER")
        val gson = Gson()
        friendSocket.send(gson.toJson(mapOf("type" to "CALL_ANSWER", "recipientId" to me.id,
            "sdp" to mapOf("type" to "answer", "sdp" to offer["sdp"].asJsonObject["sdp"].asString))))
        // One loopback host candidate, in the frame shape the app reads.
        friendSocket.send(gson.toJson(mapOf("type" to "ICE_CANDIDATE", "recipientId" to me.id,
            "candidate" to mapOf("candidate" to "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host", "sdpMid" to "0", "sdpMLineIndex" to 0))))
        // Waits until the manager reports the call connected before any screen is shown.
        waitFor { call.callConnected.value }

        var state by mutableStateOf(CallState.INCOMING)
        var isVideo by mutableStateOf(true)
        val taps = mutableListOf<String>()
        compose.setContent {
            // 65 is the elapsed time in seconds, shown below as 01:05; the three lambdas record
            // accept, decline and end taps.
            StrangleTheme { DirectCallScreen(state, "bob_b", isVideo, call, 65, { taps += "accept" }, { taps += "decline" }, { taps += "end" }) }
        }
        compose.onNodeWithText("Incoming video call").assertExists()
        // The incoming buttons only reach their callbacks; the call itself is already connected.
        compose.onNodeWithContentDescription("Accept").performClick()
        compose.onNodeWithContentDescription("Decline").performClick()

        state = CallState.OUTGOING
        compose.onNodeWithText("Calling...").assertExists()
        compose.onNodeWithContentDescription("End Call").performClick()

        // Switching to connected voice also turns the video flag off within the same frame.
        state = CallState.CONNECTED
        isVideo = false
        compose.onNodeWithText("01:05").assertExists()
        compose.onNodeWithContentDescription("Mute").performClick()
        compose.onNodeWithContentDescription("Speakerphone").performClick()
        // Mute and speaker act on the manager, so their flags are checked only after the looper
        // runs.
        waitFor { call.isAudioMuted.value && call.isSpeakerphoneOn.value }
        compose.onNodeWithContentDescription("End Call").performClick()

        // Video turned on: the friend fullscreen, this side in the picture-in-picture, and the video controls.
        compose.onNodeWithContentDescription("Toggle Video").performClick()
        // The video layout has its own Toggle Mic control, which exists only once video is active.
        waitFor { call.isVideoActive.value && compose.onAllNodesWithContentDescription("Toggle Mic").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Toggle Mic").performClick()
        compose.onNodeWithContentDescription("End Call").performClick()
        // The mic was muted earlier, so this toggle unmutes it.
        waitFor { !call.isAudioMuted.value }

        // Three end taps: the outgoing, the connected voice and the connected video screens each
        // call the same end callback.
        assertEquals(listOf("accept", "decline", "end", "end", "end"), taps)
        // The manager is disposed before the chat socket closes.
        call.dispose()
        chat.disconnectWebSocket()
    }
}
