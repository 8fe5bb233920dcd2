/*
 * Keeps one app-wide WebSocket to the matching service open for a token and turns its JSON text
 * frames into typed events on shared flows. connect() opens the socket with a listener whose
 * callbacks update isConnected, start a text ping loop and, when the current socket closes or
 * fails, schedule a reconnect that reuses the stored token. Each frame is split into type and
 * payload, then handled in a coroutine where handleMessage emits on the flow for that type; friend
 * profile updates go on to ChatWebSocketClient instead. disconnect() marks the close as
 * intentional, which stops scheduleReconnect from acting until connect() is called again.
 */
package com.dorleto.app.core.network

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.dorleto.app.core.config.ApiConfig
import com.dorleto.app.data.model.FriendProfileUpdatedEvent
import com.dorleto.app.data.model.MatchSession
import com.dorleto.app.data.model.MatchingAvailabilityDto
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The private constructor means instances come only from getInstance(), so every caller shares the
 * same socket, flows and reconnect state.
 */
class MatchingWebSocketClient private constructor() {
    /**
     * A read timeout of 0 disables it, so a socket that stays quiet between events is not dropped;
     * the 25-second ping here is OkHttp's protocol ping, separate from the 15-second text "ping"
     * sent by startPingJob.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()
    private val gson = Gson()
    /**
     * SupervisorJob keeps one failed handleMessage launch from cancelling the scope, which also
     * runs the ping and reconnect jobs.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob() + CoroutineExceptionHandler { _, e ->
        // A payload field of the wrong kind throws while handling; it is logged like a parse error.
        Log.e(TAG, "Error handling Matching WS payload: ${e.message}", e)
    })

    /**
     * Holds the current socket; listener callbacks compare their socket against it by identity,
     * and null after disconnect() makes every callback from the old socket return early.
     */
    private var webSocket: WebSocket? = null
    /**
     * Kept so scheduleReconnect can reopen the socket without the caller passing the token again.
     */
    private var currentToken: String? = null
    private var isIntentionalClose = false
    private var reconnectJob: Job? = null
    private var pingJob: Job? = null

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    /**
     * The extra buffer of 16 lets emit return at once while collectors lag by up to 16 items; with
     * no replay, events emitted while nothing collects are lost.
     */
    private val _matchFoundEvents = MutableSharedFlow<MatchSession>(extraBufferCapacity = 16)
    val matchFoundEvents: SharedFlow<MatchSession> = _matchFoundEvents.asSharedFlow()

    private val _matchEndedEvents = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val matchEndedEvents: SharedFlow<String> = _matchEndedEvents.asSharedFlow()

    private val _likeReceivedEvents = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val likeReceivedEvents: SharedFlow<String> = _likeReceivedEvents.asSharedFlow()

    private val _followReceivedEvents = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val followReceivedEvents: SharedFlow<String> = _followReceivedEvents.asSharedFlow()

    private val _mutualConnectionEvents = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val mutualConnectionEvents: SharedFlow<String> = _mutualConnectionEvents.asSharedFlow()

    private val _blockConfirmedEvents = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val blockConfirmedEvents: SharedFlow<String> = _blockConfirmedEvents.asSharedFlow()

    /**
     * The pair holds the wait in seconds and the text to show.
     */
    private val _partnerConnectionUnstableEvents = MutableSharedFlow<Pair<Int, String>>(extraBufferCapacity = 16)
    val partnerConnectionUnstableEvents: SharedFlow<Pair<Int, String>> = _partnerConnectionUnstableEvents.asSharedFlow()

    private val _partnerConnectionRestoredEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    val partnerConnectionRestoredEvents: SharedFlow<Unit> = _partnerConnectionRestoredEvents.asSharedFlow()

    private val _reactionEvents = MutableSharedFlow<String>(extraBufferCapacity = 32)
    val reactionEvents: SharedFlow<String> = _reactionEvents.asSharedFlow()

    private val _matchingAvailabilityEvents = MutableSharedFlow<MatchingAvailabilityDto>(extraBufferCapacity = 16)
    val matchingAvailabilityEvents: SharedFlow<MatchingAvailabilityDto> = _matchingAvailabilityEvents.asSharedFlow()

    companion object {
        private const val TAG = "MatchingWebSocketClient"

        @Volatile
        private var INSTANCE: MatchingWebSocketClient? = null

        fun getInstance(): MatchingWebSocketClient {
            // Double-checked locking: the volatile read skips the lock once set, and the second
            // check inside synchronized stops two first callers from each building a client.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: MatchingWebSocketClient().also { INSTANCE = it }
            }
        }
    }

    fun connect(token: String) {
        if (token.isBlank()) {
            return
        }

        // A call with the same token and a live socket does nothing; a different token passes and
        // replaces the socket below.
        if (_isConnected.value && currentToken == token && webSocket != null) {
            return
        }

        currentToken = token
        // Cleared so that closes of the new socket can schedule reconnects again after an earlier
        // disconnect().
        isIntentionalClose = false
        // A pending reconnect would open a second socket after this one, so it is dropped.
        reconnectJob?.cancel()

        val wsUrl = ApiConfig.getMatchingWsUrl(token)
        Log.i(TAG, "Connecting to Matching WebSocket")

        val request = Request.Builder()
            .url(wsUrl)
            .build()

        // Drops any previous socket before opening the new one, so a token change never leaves two
        // sockets open. Its connected state is not the new socket's, which sets it once it opens.
        _isConnected.value = false
        webSocket?.cancel()
        // Each socket gets its own listener, and the identity checks in that listener ignore the
        // replaced socket's late close or failure.
        webSocket = client.newWebSocket(request, createListener())
    }

    /**
     * Returns true only when the socket for this token reports open. For example, if onOpen fires
     * at about 250 ms, checks at 0, 100 and 200 ms fail and the fourth check at 300 ms returns
     * true. The final read catches an open that lands during the last delay.
     */
    suspend fun ensureConnected(token: String): Boolean {
        if (token.isBlank()) {
            return false
        }

        val alreadyConnected = _isConnected.value && currentToken == token && webSocket != null
        if (alreadyConnected) {
            return true
        }

        connect(token)

        // Poll the connection state for up to 35 * 100 ms
        repeat(35) {
            if (_isConnected.value) {
                return true
            }
            delay(100)
        }

        return _isConnected.value
    }

    private fun createListener(): WebSocketListener {
        return object : WebSocketListener() {
            /**
             * Marks the client connected, drops any pending reconnect and restarts the ping loop.
             */
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.i(TAG, "Matching WebSocket connected successfully")
                _isConnected.value = true
                reconnectJob?.cancel()
                startPingJob()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Replies to the text ping are dropped before logging and parsing.
                if (text.equals("pong", ignoreCase = true)) return

                Log.i(TAG, "Matching WS message: $text")

                try {
                    // asJsonObject throws for arrays or primitives, which the catch below logs; a
                    // frame without a type is dropped silently.
                    val messageJson = JsonParser.parseString(text).asJsonObject
                    val type = messageJson.get("type")?.asString ?: return
                    val payload = messageJson.get("payload")

                    // Each message is handled in its own coroutine on the IO pool, so two messages
                    // can be handled at the same time and emitted in a different order than they
                    // arrived.
                    scope.launch {
                        handleMessage(type, payload)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing Matching WS payload: ${e.message}", e)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "Matching WebSocket closing: $reason (code $code)")
                // A socket that connect() replaced or disconnect() dropped no longer speaks for the client.
                if (webSocket !== this@MatchingWebSocketClient.webSocket) return
                // Only the connected flag and ping loop change here; the reconnect waits for
                // onClosed or onFailure.
                _isConnected.value = false
                pingJob?.cancel()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "Matching WebSocket closed: $reason (code $code)")
                if (webSocket !== this@MatchingWebSocketClient.webSocket) return
                _isConnected.value = false
                pingJob?.cancel()
                scheduleReconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "Matching WebSocket failure: ${t.message}")
                if (webSocket !== this@MatchingWebSocketClient.webSocket) return
                _isConnected.value = false
                pingJob?.cancel()
                scheduleReconnect()
            }
        }
    }

    /**
     * Unknown types fall through with no effect. For primitive payloads asString also turns
     * numbers and booleans into text, and a null or object payload takes the default text.
     */
    private suspend fun handleMessage(type: String, payload: JsonElement?) {
        when (type) {
            "MATCH_FOUND" -> {
                if (payload != null && payload.isJsonObject) {
                    // Gson fills fields by name, so fields missing from the payload stay at their
                    // defaults.
                    val session = gson.fromJson(payload, MatchSession::class.java)
                    if (session != null) {
                        _matchFoundEvents.emit(session)
                    }
                }
            }
            "MATCH_ENDED" -> {
                val reason = if (payload != null && payload.isJsonPrimitive) {
                    payload.asString
                } else {
                    "Match ended"
                }
                _matchEndedEvents.emit(reason)
            }
            "LIKE_RECEIVED" -> {
                val msg = if (payload != null && payload.isJsonPrimitive) {
                    payload.asString
                } else {
                    "Someone liked you!"
                }
                _likeReceivedEvents.emit(msg)
            }
            "FOLLOW_RECEIVED" -> {
                val msg = if (payload != null && payload.isJsonPrimitive) {
                    payload.asString
                } else {
                    "Someone followed you!"
                }
                _followReceivedEvents.emit(msg)
            }
            "MUTUAL_CONNECTION" -> {
                val msg = if (payload != null && payload.isJsonPrimitive) {
                    payload.asString
                } else {
                    "Mutual connection unlocked!"
                }
                _mutualConnectionEvents.emit(msg)
            }
            "BLOCK_CONFIRMED" -> {
                val msg = if (payload != null && payload.isJsonPrimitive) {
                    payload.asString
                } else {
                    "User blocked"
                }
                _blockConfirmedEvents.emit(msg)
            }
            "PARTNER_CONNECTION_UNSTABLE" -> {
                // For {"timeoutSeconds":30} this emits 30 with the default message; a non-numeric
                // timeoutSeconds throws, so nothing is emitted and the scope's handler logs it.
                val timeout = if (payload != null && payload.isJsonObject && payload.asJsonObject.has("timeoutSeconds")) {
                    payload.asJsonObject.get("timeoutSeconds").asInt
                } else {
                    15
                }
                val message = if (payload != null && payload.isJsonObject && payload.asJsonObject.has("message")) {
                    payload.asJsonObject.get("message").asString
                } else {
                    "Partner connection unstable. Waiting up to 15s..."
                }
                _partnerConnectionUnstableEvents.emit(timeout to message)
            }
            "PARTNER_CONNECTION_RESTORED" -> {
                _partnerConnectionRestoredEvents.emit(Unit)
            }
            "REACTION" -> {
                // Accepts either a bare string or an object with a reaction field; anything else,
                // or a blank value, emits nothing.
                val reaction = if (payload != null && payload.isJsonPrimitive) {
                    payload.asString
                } else if (payload != null && payload.isJsonObject && payload.asJsonObject.has("reaction")) {
                    payload.asJsonObject.get("reaction").asString
                } else {
                    ""
                }
                if (reaction.isNotBlank()) {
                    _reactionEvents.emit(reaction)
                }
            }
            "MATCHING_AVAILABILITY_CHANGED" -> {
                if (payload != null && payload.isJsonObject) {
                    // This local catch logs a parse failure as a warning, so it never reaches the
                    // scope's exception handler.
                    try {
                        val dto = gson.fromJson(payload, MatchingAvailabilityDto::class.java)
                        if (dto != null) {
                            _matchingAvailabilityEvents.emit(dto)
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to parse MATCHING_AVAILABILITY_CHANGED payload: ${e.message}")
                    }
                }
            }
            "FRIEND_PROFILE_UPDATED" -> {
                if (payload != null && payload.isJsonObject) {
                    val json = payload.asJsonObject
                    // A JSON null counts as absent, and without a userId the update is dropped.
                    val userId = if (json.has("userId") && !json.get("userId").isJsonNull) json.get("userId").asString else null
                    if (userId != null) {
                        val username = if (json.has("username") && !json.get("username").isJsonNull) json.get("username").asString else null
                        val avatarUrl = if (json.has("avatarUrl") && !json.get("avatarUrl").isJsonNull) json.get("avatarUrl").asString else null
                        // The event is passed on to the chat client's flow rather than one of this
                        // client's flows.
                        ChatWebSocketClient.getInstance().emitFriendProfileUpdated(
                            FriendProfileUpdatedEvent(userId = userId, username = username, avatarUrl = avatarUrl)
                        )
                    }
                }
            }
        }
    }

    private fun startPingJob() {
        // Cancelling first keeps reopened sockets from running two ping loops; the first ping goes
        // out 15 s after the open.
        pingJob?.cancel()
        pingJob = scope.launch {
            while (isActive) {
                delay(15000)
                if (_isConnected.value) {
                    try {
                        // send returns false once the socket is closing or closed, and a null
                        // socket counts the same, so either path marks the client disconnected and
                        // schedules a reconnect.
                        val pingSent = webSocket?.send("ping") ?: false
                        if (!pingSent) {
                            Log.w(TAG, "Failed to enqueue ping: socket dead. Scheduling reconnect...")
                            _isConnected.value = false
                            scheduleReconnect()
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to send ping: ${e.message}")
                        _isConnected.value = false
                        scheduleReconnect()
                    }
                }
            }
        }
    }

    private fun scheduleReconnect() {
        // No reconnect after disconnect() or when no token has been given.
        if (isIntentionalClose || currentToken.isNullOrBlank()) return

        // Only one reconnect waits at a time; each new failure restarts the 2-second wait.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(2000)
            // The token is read when the delay ends, so a connect() with a new token during the
            // wait is the one reused.
            currentToken?.let { token ->
                Log.i(TAG, "Attempting to reconnect Matching WebSocket...")
                connect(token)
            }
        }
    }

    fun disconnect() {
        // The flag makes every later scheduleReconnect call return until connect() clears it.
        isIntentionalClose = true
        reconnectJob?.cancel()
        pingJob?.cancel()
        // 1000 is the normal-closure code; clearing the reference right after makes this socket's
        // closing callbacks fail the identity check.
        webSocket?.close(1000, "User disconnected")
        webSocket = null
        _isConnected.value = false
    }
}
