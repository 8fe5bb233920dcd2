/*
 * Keeps one signaling WebSocket per room and turns its JSON text messages into Kotlin flows, while
 * building and sending the outgoing offer, answer, ICE candidate, video-consent and reaction
 * messages. Outgoing text goes straight to the socket when it is open and otherwise waits in a
 * queue that onOpen flushes. Incoming messages are parsed by their "type" field and emitted on the
 * matching flow, in arrival order. The listener's close and failure handlers mark the client
 * disconnected and, unless disconnect was called, retry connect after two seconds. disconnect
 * cancels the coroutine scope, which stops the ping loop and any pending retry.
 */
package com.dorleto.app.core.webrtc

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.dorleto.app.core.config.ApiConfig
import com.dorleto.app.core.di.AppContainer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.merge
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * CallSignalingClient connects to the Call Service's WebSocket endpoint for peer-to-peer signaling.
 */
class CallSignalingClient(
    private val roomId: String,
    private val token: String,
    customWsUrl: String? = null
) {
    companion object {
        private const val TAG = "CallSignalingClient"
    }

    private val gson = Gson()
    /**
     * A read timeout of 0 turns off read timeouts, so a quiet call is not dropped. OkHttp also
     * sends its own ping frames every 20 s, apart from the text "ping" that startPingJob sends.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    // A message that fails to convert is logged here, like the parse errors in onMessage.
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob() + CoroutineExceptionHandler { _, e ->
        Log.e(TAG, "Error handling signaling message: ${e.message}", e)
    })
    /**
     * The current socket. The listener compares each callback's socket with this field to decide
     * whether the callback still counts.
     */
    private var webSocket: WebSocket? = null
    private var pingJob: Job? = null

    /**
     * Becomes true only in onOpen. It becomes false on closing, closed, failure or disconnect, and
     * it decides whether send writes to the socket or buffers.
     */
    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    // Peer Joined event
    private val _peerJoinedEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    /**
     * These flows have no replay, so an event emitted while nothing is collecting is lost. The
     * extra buffer only lets emit return at once when collectors are slow.
     */
    val peerJoinedEvents: SharedFlow<Unit> = _peerJoinedEvents.asSharedFlow()

    // SDP Offer event
    private val _offerEvents = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val offerEvents: SharedFlow<String> = _offerEvents.asSharedFlow()

    // SDP Answer event
    private val _answerEvents = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val answerEvents: SharedFlow<String> = _answerEvents.asSharedFlow()

    // ICE Candidate event
    data class IceCandidatePayload(
        val sdpMid: String,
        val sdpMLineIndex: Int,
        val candidate: String
    )
    /**
     * ICE candidates tend to arrive in bursts, so this buffer is larger than the others.
     */
    private val _iceCandidateEvents = MutableSharedFlow<IceCandidatePayload>(extraBufferCapacity = 32)
    val iceCandidateEvents: SharedFlow<IceCandidatePayload> = _iceCandidateEvents.asSharedFlow()

    // Video Requested event
    private val _videoRequestedEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val videoRequestedEvents: SharedFlow<Unit> = _videoRequestedEvents.asSharedFlow()

    // Video State Changed event
    private val _videoStateChangedEvents = MutableSharedFlow<Boolean>(extraBufferCapacity = 8)
    val videoStateChangedEvents: SharedFlow<Boolean> = _videoStateChangedEvents.asSharedFlow()

    /**
     * Written by incoming VIDEO_STATE_CHANGED messages, respondVideo and notifyVideoStateChanged,
     * and reset to false by disconnect.
     */
    private val _isVideoConsentApproved = MutableStateFlow(false)
    val isVideoConsentApproved: StateFlow<Boolean> = _isVideoConsentApproved.asStateFlow()

    // Reaction received event, here or over the call's data channel (the app's event bus)
    private val _reactionEvents = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /**
     * Collectors receive reactions from this socket and from the event bus on one flow.
     * AppContainer.instance is read when this object is built, so it must be ready by then.
     */
    val reactionEvents: Flow<String> = merge(_reactionEvents, AppContainer.instance.getEventBus().reactionEvents)

    // Peer Left event
    private val _peerLeftEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val peerLeftEvents: SharedFlow<Unit> = _peerLeftEvents.asSharedFlow()

    /**
     * A custom URL is used only when it is non-null and contains neither "call-service" nor
     * "localhost". For example, a custom URL ending in "?v=2" becomes "...?v=2&token=T&roomId=R",
     * while one with no "?" gets "?token=T&roomId=R". In every other case the URL comes from
     * ApiConfig.
     */
    private val wsUrl = run {
        val base = ApiConfig.getCallWsUrl(token, roomId)
        if (customWsUrl != null && !customWsUrl.contains("call-service") && !customWsUrl.contains("localhost")) {
            val separator = if (customWsUrl.contains("?")) "&" else "?"
            "$customWsUrl${separator}token=$token&roomId=$roomId"
        } else {
            base
        }
    }

    /**
     * Callers' threads add to this list and the socket's callback thread drains it, so a
     * copy-on-write list lets both touch it without a lock.
     */
    private val pendingOutgoingMessages = CopyOnWriteArrayList<String>()

    /**
     * Does nothing without a token and room, or when the socket is already open. A call made while
     * an earlier attempt is still opening replaces that attempt.
     */
    fun connect() {
        if (token.isBlank() || roomId.isBlank()) return
        if (_isConnected.value) return
        // Clearing the flag lets an unexpected close after this point schedule a reconnect again.
        isIntentionalClose = false

        // The token is part of the URL, so it is masked before logging.
        Log.i(TAG, "Connecting to Call Signaling WS: ${wsUrl.replace(token, "***")}")
        val request = Request.Builder()
            .url(wsUrl)
            .build()

        // The old socket is cancelled before the field changes. Its later callbacks then fail the
        // identity check in the listener and do nothing.
        webSocket?.cancel()
        webSocket = client.newWebSocket(request, createListener())
    }

    /**
     * Set by disconnect and cleared by connect. Both close handlers and their delayed retry read
     * it to tell a requested close from a lost connection.
     */
    private var isIntentionalClose = false

    private fun createListener() = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.i(TAG, "Call Signaling WS opened for room $roomId")
            _isConnected.value = true
            startPingJob()

            // Flush any buffered outgoing messages once the socket is open
            while (pendingOutgoingMessages.isNotEmpty()) {
                // Removing from the front sends buffered messages in the order they were queued,
                // for example an offer before its candidates.
                val msg = pendingOutgoingMessages.removeAt(0)
                Log.i(TAG, "Flushing buffered Call Signaling msg on open: $msg")
                webSocket.send(msg)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // "pong" is the server's reply to the text ping and carries no event.
            if (text.equals("pong", ignoreCase = true)) return
            Log.i(TAG, "Call Signaling message received: $text")
            try {
                val root = JsonParser.parseString(text).asJsonObject
                // A message without a "type" is dropped. This return leaves onMessage without
                // launching anything.
                val type = root.get("type")?.asString ?: return
                // The payload may be missing, an object or a bare primitive, depending on the
                // message type.
                val payload = root.get("payload")

                // emit suspends, so handling runs in a coroutine. Each incoming message gets its
                // own launch, started here on the socket's reader thread so that messages are
                // emitted in the order they came.
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    // Unknown types match no branch and are ignored.
                    when (type) {
                        "PEER_JOINED" -> {
                            _peerJoinedEvents.emit(Unit)
                        }
                        "OFFER" -> {
                            // An offer counts only when the payload is an object with a non-blank
                            // "sdp"; otherwise it is dropped without a log.
                            if (payload != null && payload.isJsonObject) {
                                val sdp = payload.asJsonObject.get("sdp")?.asString
                                if (!sdp.isNullOrBlank()) _offerEvents.emit(sdp)
                            }
                        }
                        "ANSWER" -> {
                            if (payload != null && payload.isJsonObject) {
                                val sdp = payload.asJsonObject.get("sdp")?.asString
                                if (!sdp.isNullOrBlank()) _answerEvents.emit(sdp)
                            }
                        }
                        "ICE_CANDIDATE" -> {
                            if (payload != null && payload.isJsonObject) {
                                val candObj = payload.asJsonObject
                                // A missing candidate becomes "" and is dropped below.
                                val candidate = candObj.get("candidate")?.asString ?: ""
                                val sdpMid = candObj.get("sdpMid")?.asString ?: ""
                                // A missing or JSON-null index defaults to 0. For example,
                                // {"candidate":"c","sdpMLineIndex":null} yields
                                // IceCandidatePayload("", 0, "c").
                                val sdpMLineIndex = if (candObj.has("sdpMLineIndex") && !candObj.get("sdpMLineIndex").isJsonNull) candObj.get("sdpMLineIndex").asInt else 0
                                if (candidate.isNotBlank()) {
                                    _iceCandidateEvents.emit(IceCandidatePayload(sdpMid, sdpMLineIndex, candidate))
                                }
                            }
                        }
                        "VIDEO_REQUESTED" -> {
                            _videoRequestedEvents.emit(Unit)
                        }
                        "VIDEO_STATE_CHANGED" -> {
                            // Accepts either {"accepted": true} or a bare primitive, which Gson's
                            // asBoolean reads. Any other shape counts as not approved.
                            val isApproved = if (payload != null && payload.isJsonObject) {
                                payload.asJsonObject.get("accepted")?.asBoolean ?: false
                            } else if (payload != null && payload.isJsonPrimitive) {
                                payload.asBoolean
                            } else {
                                false
                            }
                            // The state flow is updated before the event is emitted, so a
                            // collector of the event reads the new consent value.
                            _isVideoConsentApproved.value = isApproved
                            _videoStateChangedEvents.emit(isApproved)
                        }
                        "REACTION" -> {
                            // A string payload is used as is. An object supplies "text", or
                            // "reaction" when "text" is absent. Blank results are not emitted.
                            val reactionStr = if (payload != null && payload.isJsonPrimitive) {
                                payload.asString
                            } else if (payload != null && payload.isJsonObject) {
                                payload.asJsonObject.get("text")?.asString
                                    ?: payload.asJsonObject.get("reaction")?.asString
                                    ?: ""
                            } else {
                                ""
                            }
                            if (reactionStr.isNotBlank()) {
                                _reactionEvents.emit(reactionStr)
                            }
                        }
                        "PEER_LEFT" -> {
                            _peerLeftEvents.emit(Unit)
                        }
                    }
                }
            } catch (e: Exception) {
                // Catches parse errors raised before the launch, such as non-JSON text or a root
                // that is not an object. Errors inside the launched coroutine go to the scope's
                // exception handler instead.
                Log.e(TAG, "Error handling signaling message: ${e.message}", e)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Log.i(TAG, "Call Signaling WS closing: $reason (code $code)")
            // A socket that connect() replaced or disconnect() dropped no longer speaks for the client.
            if (webSocket !== this@CallSignalingClient.webSocket) return
            _isConnected.value = false
            // Stops the text ping loop once this socket stops counting.
            pingJob?.cancel()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.i(TAG, "Call Signaling WS closed: $reason (code $code)")
            if (webSocket !== this@CallSignalingClient.webSocket) return
            _isConnected.value = false
            pingJob?.cancel()

            // Code 1000 is a normal close, so only other codes trigger a retry. For example, a
            // close with 1001 reconnects after 2 s, while 1000 does not.
            if (!isIntentionalClose && code != 1000) {
                scope.launch {
                    delay(2000)
                    // Checked again after the delay, because disconnect or another successful
                    // connect may have run in the meantime.
                    if (!isIntentionalClose && !_isConnected.value) {
                        Log.i(TAG, "Attempting to reconnect Call Signaling WS...")
                        connect()
                    }
                }
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "Call Signaling WS failure: ${t.message}")
            if (webSocket !== this@CallSignalingClient.webSocket) return
            _isConnected.value = false
            pingJob?.cancel()

            // A failure retries whatever caused it. Each new failure schedules another 2 s retry,
            // with no limit on the count.
            if (!isIntentionalClose) {
                scope.launch {
                    delay(2000)
                    if (!isIntentionalClose && !_isConnected.value) {
                        Log.i(TAG, "Attempting to reconnect Call Signaling WS...")
                        connect()
                    }
                }
            }
        }
    }

    /**
     * Replaces any earlier loop and sends the text "ping" every 15 s. The loop keeps running while
     * disconnected but skips the send.
     */
    private fun startPingJob() {
        pingJob?.cancel()
        pingJob = scope.launch {
            while (isActive) {
                delay(15_000)
                if (_isConnected.value) {
                    try {
                        // OkHttp's send returns false when the socket is closing or its outgoing
                        // queue is full.
                        val success = webSocket?.send("ping") ?: false
                        if (!success) {
                            Log.w(TAG, "Call Signaling failed to enqueue ping")
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Call Signaling ping exception: ${e.message}")
                    }
                }
            }
        }
    }

    // --- Outgoing Signaling Methods ---

    fun sendOffer(sdp: String) {
        // Produces {"type":"OFFER","roomId":…,"payload":{"type":"offer","sdp":…}}, the same shape
        // that onMessage reads the sdp from.
        val msg = JsonObject().apply {
            addProperty("type", "OFFER")
            addProperty("roomId", roomId)
            // Offer payload is a SessionDescription-compatible object: {"type": "offer", "sdp": "..."}
            val offerJson = JsonObject().apply {
                addProperty("type", "offer")
                addProperty("sdp", sdp)
            }
            add("payload", offerJson)
        }
        send(msg.toString())
    }

    fun sendAnswer(sdp: String) {
        val msg = JsonObject().apply {
            addProperty("type", "ANSWER")
            addProperty("roomId", roomId)
            // Answer payload is a SessionDescription-compatible object: {"type": "answer", "sdp": "..."}
            val answerJson = JsonObject().apply {
                addProperty("type", "answer")
                addProperty("sdp", sdp)
            }
            add("payload", answerJson)
        }
        send(msg.toString())
    }

    fun sendIceCandidate(sdpMid: String, sdpMLineIndex: Int, candidate: String) {
        val msg = JsonObject().apply {
            addProperty("type", "ICE_CANDIDATE")
            addProperty("roomId", roomId)
            // ICE candidate payload is an RTCIceCandidateInit-like object:
            // { "candidate": "...", "sdpMid": "...", "sdpMLineIndex": 0 }
            val candJson = JsonObject().apply {
                addProperty("candidate", candidate)
                addProperty("sdpMid", sdpMid)
                addProperty("sdpMLineIndex", sdpMLineIndex)
            }
            add("payload", candJson)
        }
        send(msg.toString())
    }

    /**
     * send returns false only when the socket's send throws. In that case, if the client is also
     * not connected, a new connection is started, and the message stays buffered for it.
     */
    fun requestVideo(): Boolean {
        val msg = JsonObject().apply {
            addProperty("type", "REQUEST_VIDEO")
            addProperty("roomId", roomId)
        }
        val sent = send(msg.toString())
        if (!sent && !_isConnected.value) {
            connect()
        }
        return sent
    }

    fun respondVideo(accepted: Boolean): Boolean {
        val msg = JsonObject().apply {
            addProperty("type", "RESPOND_VIDEO")
            addProperty("roomId", roomId)
            // The consent answer goes as a bare boolean payload, not as an object.
            addProperty("payload", accepted)
        }
        // Optimistically set local consent state when responding
        if (accepted) {
            _isVideoConsentApproved.value = true
        } else {
            _isVideoConsentApproved.value = false
        }
        return send(msg.toString())
    }

    fun sendReaction(text: String): Boolean {
        val msg = JsonObject().apply {
            addProperty("type", "REACTION")
            addProperty("roomId", roomId)
            addProperty("payload", text)
        }
        return send(msg.toString())
    }

    /**
     * Returns true when the socket accepted the message or it was buffered for later. Returns
     * false only when the socket threw, and the message is buffered in that case too. A message
     * buffered while already connected waits until the next onOpen.
     */
    private fun send(json: String): Boolean {
        Log.i(TAG, "Sending Call Signaling msg: $json")
        if (_isConnected.value && webSocket != null) {
            try {
                val queued = webSocket?.send(json) ?: false
                if (!queued) {
                    Log.w(TAG, "Socket send returned false; buffering message: $json")
                    pendingOutgoingMessages.add(json)
                }
                return true
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send signaling message, buffering: ${e.message}", e)
                pendingOutgoingMessages.add(json)
                return false
            }
        } else {
            Log.i(TAG, "Call Signaling WS not connected yet; buffering message: $json")
            pendingOutgoingMessages.add(json)
            return true
        }
    }

    /**
     * Lets other code feed events into the same flows that socket messages use. tryEmit does not
     * suspend, and its result is ignored, so an event that finds the buffer full is lost.
     */
    fun notifyVideoRequested() {
        _videoRequestedEvents.tryEmit(Unit)
    }

    fun notifyVideoStateChanged(accepted: Boolean) {
        // Updates the state before the event, matching the order used for incoming
        // VIDEO_STATE_CHANGED messages.
        _isVideoConsentApproved.value = accepted
        _videoStateChangedEvents.tryEmit(accepted)
    }

    /**
     * Reactions pushed here reach collectors of reactionEvents together with socket and event-bus
     * reactions.
     */
    fun notifyReaction(reaction: String) {
        _reactionEvents.tryEmit(reaction)
    }

    fun disconnect() {
        // Set first so the close callbacks that follow do not schedule a reconnect.
        isIntentionalClose = true
        pingJob?.cancel()
        // Closes with code 1000, the normal-closure code that the closed handler also treats as no
        // reason to retry.
        webSocket?.close(1000, "Call ended")
        // With the field cleared, the closing socket's callbacks fail the identity check and
        // return early.
        webSocket = null
        _isConnected.value = false
        _isVideoConsentApproved.value = false
        // Stops the ping loop, any delayed reconnect and any message handling still in progress.
        // The pending-message list is not cleared.
        scope.cancel()
    }
}
