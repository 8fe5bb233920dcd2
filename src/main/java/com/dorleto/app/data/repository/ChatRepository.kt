/*
 * Keeps friends, invitations, suggestions and the unread count as StateFlows that start empty or
 * zero and change only when a REST load succeeds, so a failed load leaves the last good value in
 * place. Each REST call goes through the private call helper on the IO dispatcher, which unwraps
 * the ApiResponse envelope into a Result holding either the data or the server's message. Socket
 * streams are read straight off the client from ChatWebSocketClient.getInstance, and
 * connectWebSocket needs a saved auth token first. Message edits, deletes for everyone and
 * view-once opens try the socket before falling back to REST.
 */
package com.dorleto.app.data.repository

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.google.gson.Gson
import com.dorleto.app.core.auth.TokenManager
import com.dorleto.app.core.config.ApiConfig
import com.dorleto.app.core.logging.StrangleLogger
import com.dorleto.app.core.network.ApiClient
import com.dorleto.app.core.network.ChatWebSocketClient
import com.dorleto.app.data.model.ApiResponse
import com.dorleto.app.data.model.ChatMessage
import com.dorleto.app.data.model.Connection
import com.dorleto.app.data.model.ConversationSetting
import com.dorleto.app.data.model.EditMessageRequest
import com.dorleto.app.data.model.FileUploadResponse
import com.dorleto.app.data.model.InvitationDto
import com.dorleto.app.data.model.MediaType
import com.dorleto.app.data.model.PersonSuggestionDto
import com.dorleto.app.data.model.RecordCallLogRequest
import com.dorleto.app.data.model.RetentionPolicy
import com.dorleto.app.data.model.SendInvitationRequest
import com.dorleto.app.data.model.SendMessageRequest
import com.dorleto.app.data.model.UpdateRetentionRequest
import com.dorleto.app.data.model.UserSearchResultDto
import com.dorleto.app.data.remote.StrangleApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * Chat and social data: the shared chat socket (its events and sends) plus the chat, invitation
 * and suggestion REST calls, with the lists the screens read kept as StateFlows.
 */
class ChatRepository(private val context: Context) {

    /**
     * The context passed in is kept, because uploadFile reads files through its content resolver.
     */
    private val apiService: StrangleApiService = ApiClient.getInstance(context).service
    /**
     * The process-wide TokenManager supplies the auth token for the socket and the user id for
     * conversation ids, and it stores the profile that refreshUser fetches.
     */
    private val tokenManager = TokenManager.getInstance(context)
    private val webSocketClient = ChatWebSocketClient.getInstance()
    /**
     * Used only to read the message out of an error body in call.
     */
    private val gson = Gson()

    /**
     * Each list below starts empty and is replaced whole on a successful load; screens collect the
     * read-only views.
     */
    private val _connections = MutableStateFlow<List<Connection>>(emptyList())
    val connections: StateFlow<List<Connection>> = _connections.asStateFlow()

    private val _receivedInvitations = MutableStateFlow<List<InvitationDto>>(emptyList())
    val receivedInvitations: StateFlow<List<InvitationDto>> = _receivedInvitations.asStateFlow()

    private val _sentInvitations = MutableStateFlow<List<InvitationDto>>(emptyList())
    val sentInvitations: StateFlow<List<InvitationDto>> = _sentInvitations.asStateFlow()

    private val _suggestions = MutableStateFlow<List<PersonSuggestionDto>>(emptyList())
    val suggestions: StateFlow<List<PersonSuggestionDto>> = _suggestions.asStateFlow()

    /**
     * Zero until fetchUnreadCount succeeds; syncUnreadMessagesAndNotify puts this value on the
     * launcher badge.
     */
    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    // Socket state and events, passed through
    val isConnected = webSocketClient.isConnected
    /**
     * Each is the client's own stream object rather than a copy, so collectors here and elsewhere
     * share the same events.
     */
    val incomingMessages = webSocketClient.incomingMessages
    val editedMessages = webSocketClient.editedMessages
    val deletedMessageIds = webSocketClient.deletedMessageIds
    val typingEvents = webSocketClient.typingEvents
    val userPresenceEvents = webSocketClient.userPresenceEvents
    val viewOnceOpenedEvents = webSocketClient.viewOnceOpenedEvents
    val friendProfileUpdatedEvents = webSocketClient.friendProfileUpdatedEvents
    val retentionPolicyUpdatedEvents = webSocketClient.retentionPolicyUpdatedEvents
    val messageSavedEvents = webSocketClient.messageSavedEvents
    val messageUnsavedEvents = webSocketClient.messageUnsavedEvents
    val messageExpiredEvents = webSocketClient.messageExpiredEvents
    val callOfferEvents = webSocketClient.callOfferEvents
    val callRejectEvents = webSocketClient.callRejectEvents
    val callEndEvents = webSocketClient.callEndEvents

    val callAnswerEvents = webSocketClient.callAnswerEvents
    val iceCandidateEvents = webSocketClient.iceCandidateEvents

    // An invitation sent, answered or cancelled reloads the lists (and the friends once one is accepted).
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // Launched once at construction; call turns failures inside the loads into Results, so a
        // failed reload does not end this collector.
        scope.launch {
            webSocketClient.invitationEvents.collect {
                // On INVITATION_ACCEPTED, friends reload before invitations. The type must match
                // this string exactly, so any other value reloads only the invitations.
                if (it.type == "INVITATION_ACCEPTED") loadConnections()
                loadInvitations()
            }
        }
    }

    // ─────────────────────────────────────────────────────────
    // WebSocket
    // ─────────────────────────────────────────────────────────

    fun connectWebSocket() {
        val token = tokenManager.getAuthToken()
        // Without a non-blank saved token nothing happens, with no error and no retry, so the
        // token must be saved before this is called.
        if (!token.isNullOrBlank()) {
            webSocketClient.connect(token)
        }
    }

    fun disconnectWebSocket() {
        // WebSocketService reaches this only when its stop was marked manual.
        webSocketClient.disconnect()
    }

    /**
     * Signaling for friend calls goes over the socket; sdp and candidate are handed over untyped,
     * exactly as given.
     */
    fun sendCallOffer(friendId: String, callType: String, sdp: Any?) = webSocketClient.sendCallOffer(friendId, callType, sdp)

    fun sendCallAnswer(friendId: String, sdp: Any?) = webSocketClient.sendCallAnswer(friendId, sdp)

    fun sendCallReject(friendId: String) = webSocketClient.sendCallReject(friendId)

    fun sendCallEnd(friendId: String) = webSocketClient.sendCallEnd(friendId)

    fun sendIceCandidate(friendId: String, candidate: Any) = webSocketClient.sendIceCandidate(friendId, candidate)

    fun sendTyping(friendId: String) = webSocketClient.sendTyping(friendId)

    /** The answer arrives as a userPresenceEvents value. */
    fun checkPresence(friendId: String) = webSocketClient.checkPresence(friendId)

    // ─────────────────────────────────────────────────────────
    // Connections, invitations, suggestions, unread
    // ─────────────────────────────────────────────────────────

    suspend fun loadConnections() {
        // On failure the old list stays, and call has already logged the reason.
        call("load connections") { apiService.getConnections() }.onSuccess { _connections.value = it }
    }

    suspend fun loadInvitations() {
        // Both lists come from one response, so received and sent are always replaced together.
        call("load invitations") { apiService.getInvitations() }.onSuccess {
            _receivedInvitations.value = it.received
            _sentInvitations.value = it.sent
        }
    }

    /**
     * Same as loadInvitations, which also reloads the received list.
     */
    suspend fun refreshSentInvites() = loadInvitations()

    suspend fun loadSuggestions() {
        call("load suggestions") { apiService.getSuggestions() }.onSuccess { _suggestions.value = it.suggestions }
    }

    suspend fun fetchUnreadCount() {
        call("fetch unread count") { apiService.getUnreadCount() }.onSuccess { _unreadCount.value = it.unreadCount }
    }

    /** Refreshes the unread count and shows it on the launcher badge. */
    suspend fun syncUnreadMessagesAndNotify(context: Context) {
        // The badge uses whatever count is held after the fetch, so a failed fetch shows the
        // previous count, which is zero before any success.
        fetchUnreadCount()
        com.dorleto.app.core.notification.BadgeHelper.setBadgeCount(context, _unreadCount.value)
    }

    suspend fun sendInvite(targetUserId: String, targetUsername: String): SendInviteResult {
        val result = call("send request") { apiService.sendInvitation(SendInvitationRequest(targetUserId)) }
        // The success text is built locally from targetUsername. The failure text is the server's
        // message, or a fallback when the exception has none; for example, a network error without
        // a message gives Failed to send request.
        return if (result.isSuccess) {
            SendInviteResult(true, "Request sent to @$targetUsername")
        } else {
            SendInviteResult(false, result.exceptionOrNull()?.message ?: "Failed to send request")
        }
    }

    suspend fun acceptConversationRequest(invitation: InvitationDto): AcceptRequestResult {
        val result = call("accept request") { apiService.acceptInvitation(invitation.id) }
        // Any failure, including a network error, reloads the invitation lists before the failure
        // is reported.
        if (result.isFailure) {
            loadInvitations() // an invitation cancelled meanwhile leaves the list
            return AcceptRequestResult(false, result.exceptionOrNull()?.message ?: "Failed to accept request")
        }
        // Friends reload before invitations, so the new friend is listed by the time the request
        // drops out.
        loadConnections()
        loadInvitations()
        return AcceptRequestResult(true, "You're now connected with @${invitation.sender.username}")
    }

    /**
     * The list reloads only after a successful cancel; the Result carries the InvitationDto the
     * server returns.
     */
    suspend fun cancelInvitation(id: String): Result<InvitationDto> =
        call("cancel request") { apiService.cancelInvitation(id) }.onSuccess { loadInvitations() }

    suspend fun declineInvitation(id: String): Result<InvitationDto> =
        call("decline request") { apiService.declineInvitation(id) }.onSuccess { loadInvitations() }

    suspend fun searchUsers(query: String): Result<List<UserSearchResultDto>> =
        call("search users") { apiService.searchUsers(query) }

    /** Reloads the signed-in user's profile into the saved session. */
    suspend fun refreshUser() {
        // Only a successful fetch overwrites the saved user, whose id getConversationId reads.
        call("refresh user") { apiService.getMyProfile() }.onSuccess { tokenManager.saveUser(it) }
    }

    /**
     * Removing or blocking reloads friends on success, so the user drops out of the list.
     */
    suspend fun removeFriend(friendId: String): Result<Map<String, Any>> =
        call("remove friend") { apiService.removeFriend(friendId) }.onSuccess { loadConnections() }

    suspend fun blockUser(userId: String): Result<Map<String, Any>> =
        call("block user") { apiService.blockUser(userId) }.onSuccess { loadConnections() }

    /** Hides the whole conversation for this user; the answer carries no data. */
    suspend fun clearConversation(friendId: String): Boolean = withContext(Dispatchers.IO) {
        // Unlike the other calls, this one skips call: only the HTTP status counts, and any thrown
        // exception becomes false without being logged.
        runCatching { apiService.clearConversation(friendId).isSuccessful }.getOrDefault(false)
    }

    // ─────────────────────────────────────────────────────────
    // Conversation
    // ─────────────────────────────────────────────────────────

    /** The back end's conversation id: both user ids sorted and joined by "_". */
    fun getConversationId(friendId: String): String =
        listOf(tokenManager.getUser()?.id.orEmpty(), friendId).sorted().joinToString("_")

    /**
     * The id is expected in the form getConversationId builds; the Result is the setting the
     * server returns.
     */
    suspend fun getConversationRetention(conversationId: String): Result<ConversationSetting> =
        call("load retention") { apiService.getConversationRetention(conversationId) }

    suspend fun updateConversationRetention(conversationId: String, policy: RetentionPolicy): Result<ConversationSetting> =
        call("update retention") { apiService.updateConversationRetention(conversationId, UpdateRetentionRequest(policy)) }

    suspend fun loadMessages(friendId: String): Result<List<ChatMessage>> =
        call("load messages") { apiService.getChatMessages(friendId) }

    suspend fun saveMessage(messageId: String): Result<ChatMessage> =
        call("save message") { apiService.saveMessage(messageId) }

    suspend fun unsaveMessage(messageId: String): Result<ChatMessage> =
        call("unsave message") { apiService.unsaveMessage(messageId) }

    suspend fun markRead(friendId: String) {
        try {
            // The response is not checked. The unread count is refetched after any reply, and only
            // a thrown exception is logged and dropped.
            withContext(Dispatchers.IO) { apiService.markConversationRead(friendId) }
            fetchUnreadCount()
        } catch (e: Exception) {
            StrangleLogger.w(TAG, "Failed to mark read: ${e.message}")
        }
    }

    // ─────────────────────────────────────────────────────────
    // Messages
    // ─────────────────────────────────────────────────────────

    suspend fun sendMessage(
        friendId: String,
        content: String,
        mediaUrl: String? = null,
        mediaType: String? = null,
        fileName: String? = null,
        fileSize: Long? = null,
        replyToMessageId: String? = null,
        replyToSenderName: String? = null,
        replyToContent: String? = null,
        isViewOnce: Boolean = false
    ): Result<ChatMessage> = call("send message") {
        // A plain text message leaves the media and reply fields null, and they go out exactly as
        // passed.
        apiService.postChatMessage(
            SendMessageRequest(
                recipientId = friendId,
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
        )
    }

    suspend fun recordCallLog(friendId: String, callType: String, status: String, duration: Long): Result<ChatMessage> =
        call("record call log") { apiService.recordCallLog(RecordCallLogRequest(friendId, callType, status, duration)) }

    // These go over the socket, which needs the friend's id; REST is the fallback while it is down.
    suspend fun editMessage(friendId: String, messageId: String, content: String): Boolean =
        webSocketClient.editMessage(friendId, messageId, content) ||
            call("edit message") { apiService.editChatMessage(messageId, EditMessageRequest(content)) }.isSuccess

    /**
     * Because || short-circuits, REST runs only when the socket send returns false, for example
     * while the socket is disconnected.
     */
    suspend fun deleteMessageForEveryone(friendId: String, messageId: String): Boolean =
        webSocketClient.deleteMessage(friendId, messageId) ||
            call("delete message") { apiService.deleteChatMessage(messageId) }.isSuccess

    suspend fun markViewOnceOpened(friendId: String, messageId: String): Boolean =
        webSocketClient.markViewOnceOpened(friendId, messageId) ||
            call("mark view-once opened") { apiService.markViewOnceOpened(messageId) }.isSuccess

    /**
     * Deleting for me goes over REST only, so it needs no friend id.
     */
    suspend fun deleteMessageForMe(messageId: String): Result<ChatMessage> =
        call("delete message for me") { apiService.deleteChatMessageForMe(messageId) }

    // ─────────────────────────────────────────────────────────
    // Media
    // ─────────────────────────────────────────────────────────

    /** Uploads the file and returns its absolute URL. */
    suspend fun uploadMedia(context: Context, uri: Uri?, mediaType: MediaType): Result<String> =
        if (uri == null) Result.failure(Exception("No file to upload"))
        else uploadFile(uri).map { resolveMediaUrl(it.fileUrl) }

    suspend fun uploadFile(uri: Uri): Result<FileUploadResponse> = withContext(Dispatchers.IO) {
        // The whole file is read into memory before the request is built, so a large file costs
        // its full size in bytes.
        try {
            val resolver = context.contentResolver
            // A null stream, such as from a provider that cannot open the uri, fails with Cannot
            // read file.
            val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return@withContext Result.failure(Exception("Cannot read file"))
            // The name comes from the provider's display name, then the uri's last path segment,
            // then the literal file; a query that yields no row falls through to the path segment.
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
                ?: uri.lastPathSegment ?: "file"
            // The MIME type falls back to the extension: report.PDF gives pdf and so
            // application/pdf, and an unknown extension gives application/octet-stream.
            val mime = resolver.getType(uri)
                ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
                ?: "application/octet-stream"
            // Sent as one multipart part named file, carrying the resolved name and MIME type.
            val part = MultipartBody.Part.createFormData("file", name, bytes.toRequestBody(mime.toMediaTypeOrNull()))
            // Errors from the upload request come back through call; the catch below covers
            // reading the file.
            call("upload file") { apiService.uploadChatFile(part) }
        } catch (e: Exception) {
            StrangleLogger.e(TAG, "Error uploading file: ${e.message}")
            Result.failure(e)
        }
    }

    /** Makes a server-relative media URL absolute against the current base URL. */
    fun resolveMediaUrl(url: String): String =
        if (url.startsWith("http://") || url.startsWith("https://")) url
        else ApiConfig.httpBaseUrl.trimEnd('/') + "/" + url.trimStart('/')

    // ─────────────────────────────────────────────────────────
    // Helpers
    // ─────────────────────────────────────────────────────────

    /** Runs one REST call: success with its data, or failure with the server's error message. */
    private suspend fun <T> call(what: String, request: suspend () -> Response<ApiResponse<T>>): Result<T> =
        withContext(Dispatchers.IO) {
            try {
                // The request runs inside withContext(IO), so callers on the main thread can await
                // it.
                val res = request()
                val data = res.body()?.data
                // A 2xx reply with null data counts as a failure too; with no error body, a 200
                // for loadMessages yields Failed to load messages (200).
                if (res.isSuccessful && data != null) {
                    Result.success(data)
                } else {
                    val err = res.errorBody()?.string()
                    // The message is taken from the error body's ApiResponse message. If the body
                    // is not that JSON or has no message, the raw body text is used. If there is
                    // no error body, the fallback names the action and the HTTP code, for example
                    // Failed to send request (404).
                    val msg = err?.let { runCatching { gson.fromJson(it, ApiResponse::class.java)?.message }.getOrNull() ?: it }
                        ?: "Failed to $what (${res.code()})"
                    StrangleLogger.w(TAG, "Failed to $what: $msg")
                    Result.failure(Exception(msg))
                }
            } catch (e: Exception) {
                // Thrown exceptions such as network errors become a failure carrying that
                // exception, logged at error level.
                StrangleLogger.e(TAG, "Error trying to $what: ${e.message}")
                Result.failure(e)
            }
        }

    companion object {
        private const val TAG = "STRANGLE_CHAT"
    }
}

/** Outcome of sendInvite: whether it went through and the toast to show. */
data class SendInviteResult(val success: Boolean, val message: String)

/** Outcome of acceptConversationRequest: whether the chat can open and the toast to show. */
data class AcceptRequestResult(val chatReady: Boolean, val toastMessage: String)
