/*
 * Drives real call managers and signalling clients for two stranger users matched on the test
 * server, and a friend call between the app's user and a second peer connection that signals over
 * the chat socket. The managers work on Robolectric's main looper, so every wait goes through
 * until, which advances that looper's clock and polls a condition. Event flows are subscribed with
 * undispatched coroutines before the action that emits them. The chat repository opened by friends
 * is kept in a field so the teardown closes its socket.
 */
package com.dorleto.app.core.webrtc

import android.os.Looper
import com.dorleto.app.BackendTest
import com.dorleto.app.Peer
import com.dorleto.app.data.model.MatchSession
import com.dorleto.app.data.repository.AuthRepository
import com.dorleto.app.data.repository.ChatRepository
import com.dorleto.app.next
import com.dorleto.stubserver.StubServer
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.RtpTransceiver.RtpTransceiverDirection
import org.webrtc.SessionDescription

/** Stranger calls (room signalling) and friend calls (chat-socket signalling) between two users, on the stand-in WebRTC. */
@RunWith(RobolectricTestRunner::class)
class CallsTest : BackendTest() {
    /**
     * Set only by friends; it stays null in tests that open no chat socket, so the teardown skips
     * them.
     */
    private var chat: ChatRepository? = null

    @After
    fun closeChat() {
        chat?.disconnectWebSocket()
    }

    /** Runs the main looper (where the managers work), with its clock, until [done], for up to 10 s. */
    private suspend fun until(what: String, done: () -> Boolean) {
        // The deadline is wall-clock time, 30 s from the call, while idleFor only moves the
        // looper's own clock.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            // Runs every main-looper task due within the next 20 ms of looper time, including work
            // the managers posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            // Fails the test with an IllegalStateException naming what was awaited.
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            // Suspends in real time so socket traffic on other threads can arrive before the next
            // check.
            delay(20)
        }
    }

    /** One user of a matched room: its session, signalling client and call manager, as the app builds them. */
    private inner class Caller(peer: Peer) {
        /**
         * Reads the room this user was matched into, so both users must have started matching
         * before either Caller is built.
         */
        val session: MatchSession = Gson().fromJson(peer.call("GET", "api/v1/matching/current"), MatchSession::class.java)
        val client = CallSignalingClient(session.roomId, peer.token, session.callServiceWsUrl)
        /**
         * The session's initiator flag decides which side of the pair creates the offer.
         */
        val manager = WebRtcCallManager(context, client, session.isInitiator)
        // Subscribed before anything is sent, so no event is missed.
        fun <T> firstOf(flow: Flow<T>) = CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) { flow.first() }
        val reaction = firstOf(client.reactionEvents)
        val videoRequested = firstOf(client.videoRequestedEvents)
        val videoAnswer = firstOf(client.videoStateChangedEvents)
        val peerLeft = firstOf(client.peerLeftEvents)
        /**
         * True once negotiation has settled the video transceiver on sending and receiving.
         */
        fun videoFlowsBothWays() = manager.getVideoTransceiver()?.currentDirection == RtpTransceiverDirection.SEND_RECV
    }

    @Test
    fun `two matched users connect, and mic, video consent, reactions and leaving reach the other`() = runBlocking {
        val amy = Peer(server, "amy@example.org", "amy_1")
        val ben = Peer(server, "ben@example.org", "ben_2")
        // Both users join the GLOBAL pool, so the server pairs them into one room.
        amy.call("POST", "api/v1/matching/start", mapOf("poolType" to "GLOBAL"))
        ben.call("POST", "api/v1/matching/start", mapOf("poolType" to "GLOBAL"))
        val a = Caller(amy)
        val b = Caller(ben)
        assertEquals(a.session.roomId, b.session.roomId)
        shadowOf(Looper.getMainLooper()).idle()  // starts the managers' collectors
        a.client.connect()
        b.client.connect()
        until("connected call") { a.manager.callConnected.value && b.manager.callConnected.value }

        // Muting disables the audio that the connection sends to the other user.
        assertTrue(a.manager.toggleMicrophone())
        // Picks the one sender whose track is audio; single fails the test if there are none or
        // several.
        assertEquals(false, a.manager.peerConnection!!.senders.single { it.track()?.kind() == "audio" }.track()!!.enabled())

        assertTrue(a.manager.requestVideoConsent())
        // The request travels through the room to the second user's client, whose flow completes
        // the deferred.
        until("video request") { b.videoRequested.isCompleted }
        // Approving sends an answer back, which the first user's client reports as true on its
        // video state flow.
        b.manager.respondVideoConsent(true)
        until("video answer") { a.videoAnswer.isCompleted }
        assertTrue(a.videoAnswer.await())
        // Both ends still have to renegotiate before video flows both ways, so this waits again
        // after the consent answer.
        until("video both ways") { a.videoFlowsBothWays() && b.videoFlowsBothWays() }
        assertTrue(a.manager.isVideoActive.value && b.manager.isVideoActive.value)

        b.manager.sendReaction("🔥")
        until("reaction") { a.reaction.isCompleted }
        assertEquals("🔥", a.reaction.await())

        // The manager is disposed before its client disconnects; the departure reaches the other
        // user as a peer-left event.
        a.manager.dispose()
        a.client.disconnect()
        until("peer left") { b.peerLeft.isCompleted }
        b.manager.dispose()
        b.client.disconnect()
    }

    @Test
    fun `a peer's candidate with a field that is not a number crashes nothing, and back-to-back consent changes end in the last`() = runBlocking {
        val amy = Peer(server, "amy@example.org", "amy_1")
        val ben = Peer(server, "ben@example.org", "ben_2")
        amy.call("POST", "api/v1/matching/start", mapOf("poolType" to "GLOBAL"))
        ben.call("POST", "api/v1/matching/start", mapOf("poolType" to "GLOBAL"))
        // Only the first user gets a signalling client; the second speaks raw JSON frames over a
        // bare socket, so the test controls every field.
        val session = Gson().fromJson(amy.call("GET", "api/v1/matching/current"), MatchSession::class.java)
        val client = CallSignalingClient(session.roomId, amy.token, session.callServiceWsUrl)
        val reaction = CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) { client.reactionEvents.first() }
        // Collects exactly 51 video state events, one per RESPOND_VIDEO frame sent below, and
        // completes after the last.
        val states = CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) { client.videoStateChangedEvents.take(51).toList() }
        val crashes = mutableListOf<Throwable>()
        // An exception thrown on any thread without its own handler is recorded instead of ending
        // the run, so a crash on the client's socket thread shows up in the assertion; the old
        // handler is put back before asserting.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        client.connect()
        until("connected") { client.isConnected.value }

        // Joins the room as the second user, with that user's token and the room id in the query
        // string.
        val benSocket = OkHttpClient().newWebSocket(Request.Builder().url("${server.wsBaseUrl}ws/call?token=${ben.token}&roomId=${session.roomId}").build(), object : WebSocketListener() {})
        // The sdpMLineIndex is a string that is not a number, so reading this candidate must not
        // throw past the client.
        benSocket.send("""{"type":"ICE_CANDIDATE","payload":{"candidate":"candidate:1 1 udp 1 10.0.0.2 5000 typ host","sdpMid":"0","sdpMLineIndex":"first"}}""")
        // Values alternate true, false and so on for indices 0 to 50; index 50 is even, so the
        // last value is true.
        repeat(51) { benSocket.send("""{"type":"RESPOND_VIDEO","payload":${it % 2 == 0}}""") }
        benSocket.send("""{"type":"REACTION","payload":"👋"}""")
        // Both the reaction and all 51 states arriving show the client kept reading frames after
        // the bad candidate.
        until("reaction and consent changes") { reaction.isCompleted && states.isCompleted }
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(emptyList<Throwable>(), crashes)
        assertEquals(List(51) { it % 2 == 0 }, states.await())
        // The stored consent is the last RESPOND_VIDEO value, true.
        assertTrue(client.isVideoConsentApproved.value)
        // 1000 is the WebSocket close code for a normal closure.
        benSocket.close(1000, null)
        client.disconnect()
    }

    /** The friend's phone: a stand-in connection of its own, signalled over the friend's chat socket. */
    private class FriendPhone(val peer: Peer, private val appUserId: String) {
        private val socket = peer.socket("ws/chat")
        val frames = socket.second
        /**
         * Written on the WebRTC callback thread and polled by the test thread, hence volatile.
         */
        @Volatile var ice = PeerConnection.IceConnectionState.NEW
        private val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        val pc = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                // Each local candidate goes to the app user as an ICE_CANDIDATE frame nested under
                // candidate, the same shape takeAnswerAndCandidate reads back.
                send("ICE_CANDIDATE", "candidate" to mapOf("candidate" to candidate.sdp, "sdpMid" to candidate.sdpMid, "sdpMLineIndex" to candidate.sdpMLineIndex))
            }
            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) { ice = newState }
            override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
            override fun onAddStream(stream: MediaStream) {}
            override fun onRemoveStream(stream: MediaStream) {}
            override fun onDataChannel(dataChannel: DataChannel) {}
            override fun onRenegotiationNeeded() {}
            override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {}
            override fun onTrack(transceiver: RtpTransceiver) {}
        })!!

        /**
         * Every frame names the app user as recipient; the fields are spread into the same map
         * after type and recipientId, so a field with either name would replace them.
         */
        fun send(type: String, vararg fields: Pair<String, Any?>) =
            socket.first.send(Gson().toJson(mapOf("type" to type, "recipientId" to appUserId, *fields)))

        /** Sets [desc] as local description and sends it as [type] once set. */
        private fun setLocalAndSend(type: String, desc: SessionDescription) =
            pc.setLocalDescription(object : DirectWebRtcCallManager.SdpObserverAdapter("friend") {
                override fun onSetSuccess() {
                    // Sent only after the local description is set; the type goes out lowercase,
                    // so OFFER becomes offer, and the call is always marked AUDIO.
                    send(type, "callType" to "AUDIO", "sdp" to mapOf("type" to desc.type.name.lowercase(), "sdp" to desc.description))
                }
            }, desc)

        /**
         * Observer for createOffer or createAnswer that hands the new description to
         * setLocalAndSend with the frame type.
         */
        private fun created(type: String) = object : DirectWebRtcCallManager.SdpObserverAdapter("friend") {
            override fun onCreateSuccess(desc: SessionDescription) = setLocalAndSend(type, desc)
        }

        fun call() {
            // The audio track is added before the offer is created, so the offer carries an audio
            // section.
            pc.addTrack(factory.createAudioTrack("friend-audio", null), listOf("friend"))
            pc.createOffer(created("CALL_OFFER"), MediaConstraints())
        }

        fun answer(offer: JsonObject) {
            pc.setRemoteDescription(DirectWebRtcCallManager.SdpObserverAdapter("friend"), SessionDescription(SessionDescription.Type.OFFER, offer["sdp"].asJsonObject["sdp"].asString))
            pc.createAnswer(created("CALL_ANSWER"), MediaConstraints())
        }

        fun takeAnswerAndCandidate() {
            // Blocks until the app's CALL_ANSWER frame arrives and sets it as the remote
            // description before adding the app's first candidate.
            pc.setRemoteDescription(DirectWebRtcCallManager.SdpObserverAdapter("friend"),
                SessionDescription(SessionDescription.Type.ANSWER, frames.next("CALL_ANSWER")["sdp"].asJsonObject["sdp"].asString))
            val c = frames.next("ICE_CANDIDATE")["candidate"].asJsonObject
            pc.addIceCandidate(IceCandidate(c["sdpMid"].asString, c["sdpMLineIndex"].asInt, c["candidate"].asString))
        }
    }

    /** The app user (through ChatRepository and its socket) and a friend on another phone. */
    private suspend fun friends(): Pair<ChatRepository, FriendPhone> {
        val friend = Peer(server, "cal@example.org", "cal_3")
        val me = AuthRepository(context).googleLogin(StubServer.idToken("dee@example.org")).getOrThrow().user
        server.withStore { it.befriend(me.id, friend.id) }
        // Kept in the field so closeChat disconnects it even when the test fails.
        val chat = ChatRepository(context).also { chat = it }
        chat.connectWebSocket()
        until("chat socket") { chat.isConnected.value }
        return chat to FriendPhone(friend, me.id)
    }

    @Test
    fun `a friend call placed by the app connects, and hanging up reaches the friend`() = runBlocking {
        val (chat, phone) = friends()
        // Counts calls of the end callback, which must fire exactly once for this call.
        var ended = 0
        // As initiator, the manager creates the offer and sends it over the chat socket once its
        // collectors run.
        val manager = DirectWebRtcCallManager(context, chat, phone.peer.id, isInitiator = true, isVideoCall = false) { ended++ }
        shadowOf(Looper.getMainLooper()).idle()  // starts the manager's collectors

        val offer = phone.frames.next("CALL_OFFER")
        assertEquals("AUDIO", offer["callType"].asString)
        phone.answer(offer)
        until("connected call") { manager.callConnected.value && phone.ice == PeerConnection.IceConnectionState.CONNECTED }
        // The app's remote description must be exactly the SDP the friend's phone set as its local
        // one.
        assertEquals(phone.pc.localDescription!!.description, manager.peerConnection!!.remoteDescription!!.description)

        // Ending locally sends CALL_END to the friend and calls the end callback once.
        manager.endCall()
        phone.frames.next("CALL_END")
        assertEquals(1, ended)
        // A later call's end on the same socket is not this call's.
        val laterEnd = CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) { chat.callEndEvents.first() }
        phone.send("CALL_END")
        until("later call's end") { laterEnd.isCompleted }
        // Runs anything the manager posted in response, so the count below reflects it.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ended)
    }

    @Test
    fun `a friend's call answered by the app connects, and the friend's hang-up ends it`() = runBlocking {
        val (chat, phone) = friends()
        // Subscribes before the friend calls, so the offer event cannot be missed.
        val incoming = async(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { chat.callOfferEvents.first() }
        phone.call()
        val offer = incoming.await()
        var ended = false
        // The answering manager takes the offer's sender and SDP and sends its answer and
        // candidates back.
        val manager = DirectWebRtcCallManager(context, chat, offer.senderId, isInitiator = false, isVideoCall = false, incomingOfferSdp = offer.sdp) { ended = true }
        shadowOf(Looper.getMainLooper()).idle()  // starts the manager's collectors

        phone.takeAnswerAndCandidate()
        until("connected call") { manager.callConnected.value && phone.ice == PeerConnection.IceConnectionState.CONNECTED }

        // The friend's hang-up reaches the manager over the chat socket and fires its end
        // callback.
        phone.send("CALL_END")
        until("call ended") { ended }
    }
}
