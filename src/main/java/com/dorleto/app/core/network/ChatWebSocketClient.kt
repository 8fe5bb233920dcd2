/*
 * Keeps one shared chat WebSocket open, turns each incoming JSON frame into a typed event on its
 * own SharedFlow, and sends outgoing commands as JSON. connect() opens a socket only while the app
 * is in the foreground. The listener sets isConnected, and when the current socket closes or fails
 * it calls scheduleReconnect, which calls connect() again after three seconds. disconnect() sets
 * isIntentionalClose so that no retry follows, until the next connect() clears it. The fields
 * webSocket, currentToken, reconnectJob and isIntentionalClose are shared by the caller's thread,
 * the socket's callback threads and the reconnect coroutine. Every send method builds a
 * ChatSocketOutMessage and goes through sendJson, which sends nothing and returns false unless a
 * socket exists and isConnected is true.
 */
package com.dorleto.app.core.network

import android.util.Log
import com.google.gson.Gson
import com.dorleto.app.core.config.ApiConfig
import com.dorleto.app.core.util.AppLifecycleTracker
import com.dorleto.app.data.model.CallAnswerEvent
import com.dorleto.app.data.model.CallOfferEvent
import com.dorleto.app.data.model.ChatMessage
import com.dorleto.app.data.model.ChatSocketInMessage
import com.dorleto.app.data.model.ChatSocketOutMessage
import com.dorleto.app.data.model.FriendProfileUpdatedEvent
import com.dorleto.app.data.model.IceCandidateEvent
import com.dorleto.app.data.model.MessageExpiredEvent
import com.dorleto.app.data.model.MessageSavedEvent
import com.dorleto.app.data.model.MessageUnsavedEvent
import com.dorleto.app.data.model.RetentionPolicy
import com.dorleto.app.data.model.RetentionPolicyUpdatedEvent
import com.dorleto.app.data.model.UserPresence
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The private constructor and getInstance make every caller share one socket and one set of flows,
 * so a collector sees events whoever opened the connection.
 */
class ChatWebSocketClient private constructor() {
    companion object {
        private const val TAG = "ChatWebSocketClient"
        @Volatile
        private var instance: ChatWebSocketClient? = null
        
        /**
         * Double-checked locking: the unlocked read skips the lock once the instance exists, and
         * the second check inside the lock stops two racing threads from each building an
         * instance.
         */
        fun getInstance(): ChatWebSocketClient {
            return instance ?: synchronized(this) {
                instance ?: ChatWebSocketClient().also { instance = it }
            }
        }
    }

    private val gson = Gson()
    /**
     * A read timeout of zero means an idle socket is never dropped while it waits for frames; the
     * 25-second ping interval makes OkHttp send protocol pings and fail the socket through
     * onFailure when a pong does not come back.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    /**
     * The listener callbacks compare their socket with this field, so only the newest socket can
     * change the state or start a reconnect.
     */
    private var webSocket: WebSocket? = null
    /**
     * Kept so that scheduleReconnect can reopen with the same token and so that connect() can skip
     * a repeat call with an unchanged token.
     */
    private var currentToken: String? = null
    /**
     * Holds at most one pending retry. connect(), onOpen and disconnect() cancel it, and
     * scheduleReconnect replaces it.
     */
    private var reconnectJob: Job? = null
    /**
     * Set only by disconnect() and cleared only by connect(); while it is true, scheduleReconnect
     * does nothing.
     */
    private var isIntentionalClose = false

    // The CoroutineScope used to broadcast messages out of the listener thread
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Starts false, so every send fails until the first onOpen.
     */
    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    // Broadcast Flows for collectors
    private val _incomingMessages = MutableSharedFlow<ChatMessage>(extraBufferCapacity = 64)
    /**
     * None of these flows replays: a collector that subscribes after an emit misses that event,
     * and an emit with no collector is lost. The extra buffer lets emit return at once while
     * collectors are slow; once the buffer is full, emit suspends the frame's coroutine.
     */
    val incomingMessages: SharedFlow<ChatMessage> = _incomingMessages.asSharedFlow()

    private val _editedMessages = MutableSharedFlow<ChatMessage>(extraBufferCapacity = 32)
    val editedMessages: SharedFlow<ChatMessage> = _editedMessages.asSharedFlow()

    private val _deletedMessageIds = MutableSharedFlow<String>(extraBufferCapacity = 32)
    val deletedMessageIds: SharedFlow<String> = _deletedMessageIds.asSharedFlow()

    private val _messagesReadEvents = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 32) // (conversationId, readAt)
    val messagesReadEvents: SharedFlow<Pair<String, String>> = _messagesReadEvents.asSharedFlow()

    private val _messagesDeliveredEvents = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 32) // (recipientId, deliveredAt)
    val messagesDeliveredEvents: SharedFlow<Pair<String, String>> = _messagesDeliveredEvents.asSharedFlow()

    private val _typingEvents = MutableSharedFlow<String>(extraBufferCapacity = 32) // emits senderId
    val typingEvents: SharedFlow<String> = _typingEvents.asSharedFlow()

    private val _userPresenceEvents = MutableSharedFlow<UserPresence>(extraBufferCapacity = 32)
    val userPresenceEvents: SharedFlow<UserPresence> = _userPresenceEvents.asSharedFlow()

    /**
     * Pairs the message id with the optional full message, which may be null.
     */
    private val _viewOnceOpenedEvents = MutableSharedFlow<Pair<String, ChatMessage?>>(extraBufferCapacity = 32)
    val viewOnceOpenedEvents: SharedFlow<Pair<String, ChatMessage?>> = _viewOnceOpenedEvents.asSharedFlow()

    // WebRTC Signaling Events
    private val _callOfferEvents = MutableSharedFlow<CallOfferEvent>(extraBufferCapacity = 16)
    val callOfferEvents: SharedFlow<CallOfferEvent> = _callOfferEvents.asSharedFlow()

    private val _callAnswerEvents = MutableSharedFlow<CallAnswerEvent>(extraBufferCapacity = 16)
    val callAnswerEvents: SharedFlow<CallAnswerEvent> = _callAnswerEvents.asSharedFlow()

    private val _callRejectEvents = MutableSharedFlow<String>(extraBufferCapacity = 16) // emits senderId
    val callRejectEvents: SharedFlow<String> = _callRejectEvents.asSharedFlow()

    private val _callEndEvents = MutableSharedFlow<String>(extraBufferCapacity = 16) // emits senderId
    val callEndEvents: SharedFlow<String> = _callEndEvents.asSharedFlow()

    private val _iceCandidateEvents = MutableSharedFlow<IceCandidateEvent>(extraBufferCapacity = 32)
    val iceCandidateEvents: SharedFlow<IceCandidateEvent> = _iceCandidateEvents.asSharedFlow()

    private val _retentionPolicyUpdatedEvents = MutableSharedFlow<RetentionPolicyUpdatedEvent>(extraBufferCapacity = 32)
    val retentionPolicyUpdatedEvents: SharedFlow<RetentionPolicyUpdatedEvent> = _retentionPolicyUpdatedEvents.asSharedFlow()

    private val _messageSavedEvents = MutableSharedFlow<MessageSavedEvent>(extraBufferCapacity = 32)
    val messageSavedEvents: SharedFlow<MessageSavedEvent> = _messageSavedEvents.asSharedFlow()

    private val _messageUnsavedEvents = MutableSharedFlow<MessageUnsavedEvent>(extraBufferCapacity = 32)
    val messageUnsavedEvents: SharedFlow<MessageUnsavedEvent> = _messageUnsavedEvents.asSharedFlow()

    private val _messageExpiredEvents = MutableSharedFlow<MessageExpiredEvent>(extraBufferCapacity = 32)
    val messageExpiredEvents: SharedFlow<MessageExpiredEvent> = _messageExpiredEvents.asSharedFlow()

    /**
     * Receives the whole parsed frame for any of the four invitation types, so collectors tell
     * them apart by its type.
     */
    private val _invitationEvents = MutableSharedFlow<ChatSocketInMessage>(extraBufferCapacity = 32)
    val invitationEvents: SharedFlow<ChatSocketInMessage> = _invitationEvents.asSharedFlow()

    /**
     * The server's FRIEND_PROFILE_UPDATED frames and local calls to emitFriendProfileUpdated both
     * feed this flow.
     */
    private val _friendProfileUpdatedEvents = MutableSharedFlow<FriendProfileUpdatedEvent>(extraBufferCapacity = 32)
    val friendProfileUpdatedEvents: SharedFlow<FriendProfileUpdatedEvent> = _friendProfileUpdatedEvents.asSharedFlow()

    /** Connect using the given auth token */
    fun connect(token: String) {
        // A blank token returns before any state changes, so an existing socket stays as it is.
        if (token.isBlank()) return
        
        // Do NOT connect or reconnect if the app is in the background
        if (!AppLifecycleTracker.isAppInForeground.value) {
            Log.i(TAG, "Ignoring connect() because app is not in foreground")
            // Nothing is scheduled here, so the socket stays down until connect() is called again.
            return
        }
        
        // The call is skipped only when the socket is open with the same token. A new token, or a
        // socket still opening (isConnected is false until onOpen), falls through and replaces the
        // socket. For example, two calls with the same token before onOpen open a second socket
        // and cancel the first.
        if (_isConnected.value && currentToken == token && webSocket != null) {
            return
        }

        currentToken = token
        // Clearing the flag turns automatic reconnects back on after a disconnect(). The pending
        // retry is cancelled so that it cannot replace the socket opened below.
        isIntentionalClose = false
        reconnectJob?.cancel()

        // The token travels only in the URL that ApiConfig builds.
        val wsUrl = ApiConfig.getChatWsUrl(token)
        Log.i(TAG, "Connecting to Chat WebSocket")

        val request = Request.Builder().url(wsUrl).build()
        // The old socket is cancelled before the field points at the new one. Its later close or
        // failure callbacks then fail the identity check and leave the new socket's state alone.
        webSocket?.cancel()
        // newWebSocket returns before the handshake ends, so isConnected stays false until onOpen
        // runs for this socket.
        webSocket = client.newWebSocket(request, createListener())
    }

    /**
     * Each socket gets its own listener object. The callbacks run on OkHttp's threads, not on the
     * caller's thread.
     */
    private fun createListener(): WebSocketListener {
        return object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.i(TAG, "Chat WebSocket connected successfully")
                // isConnected is true only between onOpen and the current socket's close or
                // failure. Send methods refuse to send while it is false.
                _isConnected.value = true
                // Stops a retry that an earlier failure scheduled, so that it does not cancel this
                // socket three seconds later.
                reconnectJob?.cancel()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // A "pong" text frame, in any case, is dropped before parsing. This is separate
                // from the protocol-level pings set up in the client builder.
                if (text.equals("pong", ignoreCase = true)) return
                try {
                    // A null parse result drops the frame. Malformed JSON throws and is logged by
                    // the catch below.
                    val msg = gson.fromJson(text, ChatSocketInMessage::class.java) ?: return
                    // Each frame is emitted from its own coroutine, started here on the socket's
                    // reader thread so that frames reach collectors in the order they came.
                    scope.launch(start = CoroutineStart.UNDISPATCHED) {
                        // A type with no matching branch is dropped without a log.
                        when (msg.type) {
                            "NEW_INVITATION", "INVITATION_ACCEPTED", "INVITATION_DECLINED", "INVITATION_CANCELLED" -> {
                                _invitationEvents.emit(msg)
                            }
                            "MESSAGE_RECEIVED" -> {
                                msg.message?.let {
                                    _incomingMessages.emit(it)
                                }
                            }
                            "MESSAGE_EDITED" -> {
                                msg.message?.let {
                                    _editedMessages.emit(it)
                                }
                            }
                            "MESSAGE_DELETED" -> {
                                // The id comes from messageId, or else from the nested message.
                                // With neither, nothing is emitted.
                                val id = msg.messageId ?: msg.message?.id
                                if (id != null) {
                                    _deletedMessageIds.emit(id)
                                }
                            }
                            "MESSAGES_READ" -> {
                                // Unlike TYPING or CALL_*, which need a senderId, read and
                                // delivered events are always emitted, and missing fields become
                                // empty strings.
                                val conversationId = msg.conversationId ?: ""
                                val readAt = msg.readAt ?: ""
                                _messagesReadEvents.emit(Pair(conversationId, readAt))
                            }
                            "MESSAGES_DELIVERED" -> {
                                val recipientId = msg.recipientId ?: ""
                                val deliveredAt = msg.deliveredAt ?: ""
                                _messagesDeliveredEvents.emit(Pair(recipientId, deliveredAt))
                            }
                            "TYPING" -> {
                                val senderId = msg.senderId
                                if (senderId != null) {
                                    _typingEvents.emit(senderId)
                                }
                            }
                            "USER_PRESENCE" -> {
                                val userId = msg.userId
                                if (userId != null) {
                                    // The status is matched without regard to case. Any other
                                    // value, null included, counts as offline.
                                    val isOnline = msg.status.equals("ONLINE", ignoreCase = true)
                                    _userPresenceEvents.emit(
                                        UserPresence(
                                            userId = userId,
                                            isOnline = isOnline,
                                            lastSeenAt = msg.lastSeenAt
                                        )
                                    )
                                }
                            }
                            "VIEW_ONCE_OPENED" -> {
                                val msgId = msg.messageId
                                if (msgId != null) {
                                    _viewOnceOpenedEvents.emit(Pair(msgId, msg.message))
                                }
                            }
                            "CALL_OFFER" -> {
                                val senderId = msg.senderId
                                if (senderId != null) {
                                    _callOfferEvents.emit(
                                        CallOfferEvent(
                                            senderId = senderId,
                                            callType = msg.callType ?: "AUDIO",
                                            sdp = msg.sdp
                                        )
                                    )
                                }
                            }
                            "CALL_ANSWER" -> {
                                val senderId = msg.senderId
                                if (senderId != null) {
                                    _callAnswerEvents.emit(
                                        CallAnswerEvent(
                                            senderId = senderId,
                                            sdp = msg.sdp
                                        )
                                    )
                                }
                            }
                            "CALL_REJECT" -> {
                                val senderId = msg.senderId
                                if (senderId != null) {
                                    _callRejectEvents.emit(senderId)
                                }
                            }
                            "CALL_END" -> {
                                val senderId = msg.senderId
                                if (senderId != null) {
                                    _callEndEvents.emit(senderId)
                                }
                            }
                            "ICE_CANDIDATE" -> {
                                val senderId = msg.senderId
                                if (senderId != null) {
                                    _iceCandidateEvents.emit(
                                        IceCandidateEvent(
                                            senderId = senderId,
                                            candidate = msg.candidate
                                        )
                                    )
                                }
                            }
                            "RETENTION_POLICY_UPDATED" -> {
                                val convId = msg.conversationId ?: ""
                                // return@launch ends only this frame's coroutine: an unknown or
                                // missing policy drops the event, and other frames are unaffected.
                                val policy = RetentionPolicy.fromStringOrNull(msg.retentionPolicy) ?: return@launch
                                _retentionPolicyUpdatedEvents.emit(
                                    RetentionPolicyUpdatedEvent(
                                        conversationId = convId,
                                        retentionPolicy = policy,
                                        updatedByUserId = msg.updatedByUserId,
                                        updatedAt = msg.updatedAt
                                    )
                                )
                            }
                            "MESSAGE_SAVED" -> {
                                // Saved, unsaved and expired events are emitted even when ids are
                                // missing, with empty strings in their place, so collectors must
                                // handle blank ids.
                                _messageSavedEvents.emit(
                                    MessageSavedEvent(
                                        messageId = msg.messageId ?: "",
                                        conversationId = msg.conversationId ?: "",
                                        savedByUserId = msg.savedByUserId,
                                        savedAt = msg.savedAt
                                    )
                                )
                            }
                            "MESSAGE_UNSAVED" -> {
                                _messageUnsavedEvents.emit(
                                    MessageUnsavedEvent(
                                        messageId = msg.messageId ?: "",
                                        conversationId = msg.conversationId ?: ""
                                    )
                                )
                            }
                            "MESSAGE_EXPIRED" -> {
                                _messageExpiredEvents.emit(
                                    MessageExpiredEvent(
                                        messageId = msg.messageId ?: "",
                                        conversationId = msg.conversationId ?: ""
                                    )
                                )
                            }
                            "FRIEND_PROFILE_UPDATED" -> {
                                // Without a userId the profile update is dropped, because the
                                // event needs to know whose profile changed.
                                val userId = msg.userId
                                if (userId != null) {
                                    _friendProfileUpdatedEvents.emit(
                                        FriendProfileUpdatedEvent(
                                            userId = userId,
                                            username = msg.username,
                                            avatarUrl = msg.avatarUrl
                                        )
                                    )
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Only the parsing step and the start of the coroutine are covered. Exceptions
                    // thrown inside the launched coroutine go to the coroutine's own handling, not
                    // to this catch.
                    Log.e(TAG, "Error parsing Chat WS payload: ${e.message}", e)
                }
            }

            /**
             * The server has started closing. The state drops to disconnected now, but the retry
             * waits for onClosed.
             */
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "Chat WebSocket closing: $reason (code=$code)")
                // A socket that connect() replaced or disconnect() dropped changes neither the state
                // nor the reconnect, here or in onClosed and onFailure.
                if (webSocket !== this@ChatWebSocketClient.webSocket) return
                _isConnected.value = false
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "Chat WebSocket closed: $reason (code=$code)")
                if (webSocket !== this@ChatWebSocketClient.webSocket) return
                _isConnected.value = false
                // A clean close of the current socket also leads to a retry, unless disconnect()
                // caused it.
                scheduleReconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "Chat WebSocket failure: ${t.message}")
                // Handshake errors, network loss and a missed ping reply all end up here, and each
                // schedules a retry.
                if (webSocket !== this@ChatWebSocketClient.webSocket) return
                _isConnected.value = false
                scheduleReconnect()
            }
        }
    }

    /**
     * No retry after disconnect(), without a token, or in the background. Each failed attempt
     * schedules the next, so retries repeat about every three seconds while the app stays in the
     * foreground. For example, a failure at 0 s leads to connect at 3 s; if that fails too, to
     * another at about 6 s.
     */
    private fun scheduleReconnect() {
        if (isIntentionalClose || currentToken.isNullOrBlank() || !AppLifecycleTracker.isAppInForeground.value) return
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(3000)
            currentToken?.let { token ->
                if (AppLifecycleTracker.isAppInForeground.value) {
                    Log.i(TAG, "Attempting to reconnect Chat WebSocket...")
                    // connect() cancels reconnectJob, which is this coroutine. Nothing after that
                    // call suspends, so connect() still runs to the end.
                    connect(token)
                }
            }
        }
    }

    /** Fully close and cancel the socket */
    fun disconnect() {
        // Setting the flag first makes any callback that still passes the identity check skip
        // scheduleReconnect.
        isIntentionalClose = true
        reconnectJob?.cancel()
        webSocket?.let {
            // Each call has its own try, so a failure in close still lets cancel run. Calling
            // cancel right after close tears the connection down without waiting for the server's
            // close reply.
            try { it.close(1000, "User disconnected") } catch (e: Exception) { Log.w(TAG, "Error closing websocket: ${e.message}") }
            try { it.cancel() } catch (e: Exception) { Log.w(TAG, "Error cancelling websocket: ${e.message}") }
        }
        // With the field null, sendJson refuses to send and every callback from the dropped socket
        // fails the identity check.
        webSocket = null
        // Set here directly, because the dropped socket's callbacks are now ignored and will not
        // clear it.
        _isConnected.value = false
        Log.i(TAG, "Chat WebSocket disconnected and cancelled.")
    }

    /** Send SEND_MESSAGE payload */
    fun sendMessage(
        recipientId: String,
        content: String,
        mediaUrl: String? = null,
        mediaType: String? = null,
        fileName: String? = null,
        fileSize: Long? = null,
        replyToMessageId: String? = null,
        replyToSenderName: String? = null,
        replyToContent: String? = null,
        isViewOnce: Boolean = false
    ): Boolean {
        // Fields not given here keep the ChatSocketOutMessage defaults. The result is sendJson's:
        // false while disconnected, and the message is not kept for a later send.
        val payload = ChatSocketOutMessage(
            type = "SEND_MESSAGE",
            recipientId = recipientId,
            content = content,
            mediaUrl = mediaUrl,
            mediaType = mediaType,
            fileName = fileName,
            fileSize = fileSize,
            replyToMessageId = replyToMessageId,
            replyToSenderName = replyToSenderName,
            replyToContent = replyToContent,
            isViewOnce = isViewOnce
        )
        return sendJson(payload)
    }

    /** Send MARK_READ payload */
    fun markRead(recipientId: String): Boolean {
        // Like every sender below, this only builds a typed payload and returns whether sendJson
        // queued it.
        val payload = ChatSocketOutMessage(
            type = "MARK_READ",
            recipientId = recipientId
        )
        return sendJson(payload)
    }

    /** Send CHECK_PRESENCE payload to query if recipient is online */
    fun checkPresence(recipientId: String): Boolean {
        val payload = ChatSocketOutMessage(
            type = "CHECK_PRESENCE",
            recipientId = recipientId
        )
        return sendJson(payload)
    }

    /** Send TYPING indicator payload */
    fun sendTyping(recipientId: String): Boolean {
        val payload = ChatSocketOutMessage(
            type = "TYPING",
            recipientId = recipientId
        )
        return sendJson(payload)
    }

    /** Send EDIT_MESSAGE payload */
    fun editMessage(recipientId: String, messageId: String, content: String): Boolean {
        val payload = ChatSocketOutMessage(
            type = "EDIT_MESSAGE",
            recipientId = recipientId,
            content = content,
            messageId = messageId
        )
        return sendJson(payload)
    }

    /** Send DELETE_MESSAGE payload */
    fun deleteMessage(recipientId: String, messageId: String): Boolean {
        val payload = ChatSocketOutMessage(
            type = "DELETE_MESSAGE",
            recipientId = recipientId,
            messageId = messageId
        )
        return sendJson(payload)
    }

    /** Send DELETE_FOR_ME payload */
    fun deleteForMe(recipientId: String, messageId: String): Boolean {
        val payload = ChatSocketOutMessage(
            type = "DELETE_FOR_ME",
            recipientId = recipientId,
            messageId = messageId
        )
        return sendJson(payload)
    }

    /** Send MARK_VIEW_ONCE_OPENED payload */
    fun markViewOnceOpened(recipientId: String, messageId: String): Boolean {
        val payload = ChatSocketOutMessage(
            type = "MARK_VIEW_ONCE_OPENED",
            recipientId = recipientId,
            messageId = messageId
        )
        return sendJson(payload)
    }

    // ==============================================================================
    // WebRTC Call Signaling Socket Messages
    // ==============================================================================

    /** Send CALL_OFFER payload */
    fun sendCallOffer(recipientId: String, callType: String, sdp: Any? = null): Boolean {
        // sdp and candidate are typed Any, so Gson serializes whatever object the caller passes,
        // field by field.
        return sendJson(
            ChatSocketOutMessage(
                type = "CALL_OFFER",
                recipientId = recipientId,
                callType = callType,
                sdp = sdp
            )
        )
    }

    /** Send CALL_ANSWER payload */
    fun sendCallAnswer(recipientId: String, sdp: Any? = null): Boolean {
        return sendJson(
            ChatSocketOutMessage(
                type = "CALL_ANSWER",
                recipientId = recipientId,
                sdp = sdp
            )
        )
    }

    /** Send CALL_REJECT payload */
    fun sendCallReject(recipientId: String): Boolean {
        return sendJson(
            ChatSocketOutMessage(
                type = "CALL_REJECT",
                recipientId = recipientId
            )
        )
    }

    /** Send CALL_END payload */
    fun sendCallEnd(recipientId: String): Boolean {
        return sendJson(
            ChatSocketOutMessage(
                type = "CALL_END",
                recipientId = recipientId
            )
        )
    }

    /** Send ICE_CANDIDATE payload */
    fun sendIceCandidate(recipientId: String, candidate: Any): Boolean {
        return sendJson(
            ChatSocketOutMessage(
                type = "ICE_CANDIDATE",
                recipientId = recipientId,
                candidate = candidate
            )
        )
    }

    /** Broadcast a friend profile update locally */
    fun emitFriendProfileUpdated(event: FriendProfileUpdatedEvent) {
        // The event is emitted in a new coroutine so the caller never suspends. Its order relative
        // to events from server frames is not fixed.
        scope.launch {
            _friendProfileUpdatedEvents.emit(event)
        }
    }

    private fun sendJson(obj: Any): Boolean {
        // The field is copied into a local so that a concurrent disconnect() setting it to null
        // cannot change the socket in the middle of this call.
        val socket = webSocket
        // Both checks are needed: the field is set before the handshake ends, but isConnected
        // turns true only in onOpen.
        if (socket == null || !_isConnected.value) {
            return false
        }
        val jsonString = gson.toJson(obj)
        // OkHttp's send returns false when the socket can no longer take the frame, for example
        // once it has begun closing. A true result means the frame was queued, not that it was
        // delivered.
        return socket.send(jsonString)
    }
}
