/*
 * Holds the screen state for a one-to-one chat with a friend: the message list, the conversation's
 * retention policy, and loading and error flags, all exposed as one StateFlow. Construction starts
 * an initial fetch of retention and then messages. It also launches four collectors on repository
 * event streams that patch the same state as pushes arrive. Retention and save or unsave actions
 * change the state at once, then take the server's answer or roll back and set an error message.
 * Expired message ids are also re-emitted on a separate shared flow.
 */
package com.dorleto.app.ui.chat

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorleto.app.data.model.ChatMessage
import com.dorleto.app.data.model.RetentionPolicy
import com.dorleto.app.data.repository.ChatRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * friendId both derives the conversation id and keys message loading, while currentUserId is only
 * used to mark a message as saved before the server answers.
 */
class DirectChatViewModel(
    val friendId: String,
    val currentUserId: String,
    private val chatRepository: ChatRepository
) : ViewModel() {

    /**
     * Computed once at construction; every event collector compares against it, so events for
     * other conversations are dropped.
     */
    val conversationId = chatRepository.getConversationId(friendId)

    /**
     * Starts with HOURS_24 marked non-authoritative and still loading, so the UI can tell this
     * default apart from a policy confirmed by a fetch or a push.
     */
    private val _uiState = MutableStateFlow(
        DirectChatUiState(
            conversationId = conversationId,
            retentionPolicy = RetentionPolicy.HOURS_24,
            isRetentionAuthoritative = false,
            hasRetentionError = false,
            isRetentionLoading = true
        )
    )
    val uiState: StateFlow<DirectChatUiState> = _uiState.asStateFlow()

    /**
     * The buffer of 16 lets emit return without suspending while slow collectors catch up; with no
     * subscriber at all, an emitted id is not kept.
     */
    private val _expiredMessageEvent = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val expiredMessageEvent: SharedFlow<String> = _expiredMessageEvent.asSharedFlow()

    /**
     * Both calls only launch coroutines, so the constructor returns before any network result
     * arrives.
     */
    init {
        loadInitialData()
        observeWebSocketEvents()
    }

    /**
     * Retention is fetched before messages in the same coroutine, so the message request starts
     * only after the retention call returns. A successful message load replaces the whole list,
     * unlike resync, which merges.
     */
    fun loadInitialData() {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    isRetentionLoading = true
                )
            }

            // 1. Fetch Retention
            val retentionResult = chatRepository.getConversationRetention(conversationId)
            // A success holding a null setting changes nothing here.
            if (retentionResult.isSuccess) {
                retentionResult.getOrNull()?.let { setting ->
                    _uiState.update { current ->
                        current.copy(
                            retentionPolicy = setting.retentionPolicy,
                            isRetentionAuthoritative = true,
                            hasRetentionError = false,
                            isRetentionLoading = false
                        )
                    }
                }
            } else {
                Log.w(TAG, "Failed to fetch retention: ${retentionResult.exceptionOrNull()?.message}")
                // The error flag is set only when no authoritative policy exists yet, so if a push
                // already delivered a policy, a failed fetch leaves hasRetentionError false.
                _uiState.update { current ->
                    current.copy(
                        hasRetentionError = !current.isRetentionAuthoritative,
                        isRetentionLoading = false
                    )
                }
            }

            // 2. Load recent messages via loadMessages
            val messagesResult = chatRepository.loadMessages(friendId)
            // A null success becomes an empty list; a failure keeps whatever messages are already
            // shown and only clears isLoading.
            if (messagesResult.isSuccess) {
                val loaded = messagesResult.getOrNull() ?: emptyList()
                _uiState.update { current ->
                    current.copy(
                        messages = loaded,
                        isLoading = false
                    )
                }
            } else {
                _uiState.update {
                    it.copy(
                        isLoading = false
                    )
                }
            }
        }
    }

    /**
     * Each stream gets its own coroutine so a slow one cannot block the others; all of them end
     * when viewModelScope is cancelled.
     */
    private fun observeWebSocketEvents() {
        // Observe retention updates
        viewModelScope.launch {
            chatRepository.retentionPolicyUpdatedEvents.collect { event ->
                if (event.conversationId == conversationId) {
                    Log.i(TAG, "Received RETENTION_POLICY_UPDATED: ${event.retentionPolicy}")
                    // A pushed policy is treated as authoritative and clears any retention error,
                    // but isRetentionLoading is left as it is.
                    _uiState.update { current ->
                        current.copy(
                            retentionPolicy = event.retentionPolicy,
                            isRetentionAuthoritative = true,
                            hasRetentionError = false
                        )
                    }
                }
            }
        }

        // Observe saved messages
        viewModelScope.launch {
            chatRepository.messageSavedEvents.collect { event ->
                if (event.conversationId == conversationId) {
                    Log.i(TAG, "Received MESSAGE_SAVED for ${event.messageId}")
                    // If no message has this id, the mapped list has the same contents and only a
                    // new state object is published.
                    _uiState.update { current ->
                        val updatedMessages = current.messages.map { msg ->
                            if (msg.id == event.messageId) {
                                msg.copy(
                                    isSaved = true,
                                    savedByUserId = event.savedByUserId,
                                    savedAt = event.savedAt
                                )
                            } else msg
                        }
                        current.copy(messages = updatedMessages)
                    }
                }
            }
        }

        // Observe unsaved messages
        viewModelScope.launch {
            chatRepository.messageUnsavedEvents.collect { event ->
                if (event.conversationId == conversationId) {
                    Log.i(TAG, "Received MESSAGE_UNSAVED for ${event.messageId}")
                    // Both saved fields are cleared so the message matches one that was never
                    // saved.
                    _uiState.update { current ->
                        val updatedMessages = current.messages.map { msg ->
                            if (msg.id == event.messageId) {
                                msg.copy(
                                    isSaved = false,
                                    savedByUserId = null,
                                    savedAt = null
                                )
                            } else msg
                        }
                        current.copy(messages = updatedMessages)
                    }
                }
            }
        }

        // Observe expired messages
        viewModelScope.launch {
            chatRepository.messageExpiredEvents.collect { event ->
                if (event.conversationId == conversationId) {
                    Log.i(TAG, "Received MESSAGE_EXPIRED for ${event.messageId}")
                    // filter drops every entry with the id, so duplicates are removed too.
                    _uiState.update { current ->
                        val updatedMessages = current.messages.filter { it.id != event.messageId }
                        current.copy(messages = updatedMessages)
                    }
                    // Emitted after the state update, so a collector of expiredMessageEvent
                    // already sees the list without the message.
                    _expiredMessageEvent.emit(event.messageId)
                }
            }
        }
    }

    /**
     * The previous policy is captured before the optimistic change so a failure can restore it.
     * Picking the current policy returns early and makes no request. For example, switching from
     * HOURS_24 to another policy shows the new one at once; on failure HOURS_24 comes back with an
     * error message.
     */
    fun updateRetentionPolicy(newPolicy: RetentionPolicy) {
        val previousPolicy = _uiState.value.retentionPolicy
        if (previousPolicy == newPolicy) return

        // Optimistic update
        _uiState.update { it.copy(retentionPolicy = newPolicy) }

        viewModelScope.launch {
            val result = chatRepository.updateConversationRetention(conversationId, newPolicy)
            if (result.isSuccess) {
                // The server's returned policy wins even if it differs from the one requested, and
                // it marks the setting authoritative.
                result.getOrNull()?.let { setting ->
                    _uiState.update {
                        it.copy(
                            retentionPolicy = setting.retentionPolicy,
                            isRetentionAuthoritative = true,
                            hasRetentionError = false
                        )
                    }
                }
            } else {
                Log.e(TAG, "Failed to update retention policy: ${result.exceptionOrNull()?.message}")
                _uiState.update {
                    it.copy(
                        retentionPolicy = previousPolicy,
                        errorMessage = "Failed to update disappearing messages setting"
                    )
                }
            }
        }
    }

    /**
     * The snapshot is taken before the optimistic edit; on failure the whole list is set back to
     * it, including any other changes made to the list while the request was running.
     */
    fun saveMessage(messageId: String) {
        val originalMessages = _uiState.value.messages
        
        // Optimistic update
        _uiState.update { current ->
            current.copy(
                messages = current.messages.map { msg ->
                    if (msg.id == messageId) {
                        // savedAt is not set here; only a server reply or a MESSAGE_SAVED event
                        // fills it.
                        msg.copy(isSaved = true, savedByUserId = currentUserId)
                    } else msg
                }
            )
        }

        viewModelScope.launch {
            val result = chatRepository.saveMessage(messageId)
            if (result.isSuccess) {
                // A success with no message body keeps the optimistic version in place.
                val serverMsg = result.getOrNull()
                if (serverMsg != null) {
                    _uiState.update { current ->
                        current.copy(
                            messages = current.messages.map { msg ->
                                if (msg.id == messageId) serverMsg else msg
                            }
                        )
                    }
                }
            } else {
                Log.e(TAG, "Failed to save message: ${result.exceptionOrNull()?.message}")
                _uiState.update {
                    it.copy(
                        messages = originalMessages,
                        errorMessage = "Failed to keep message in chat"
                    )
                }
            }
        }
    }

    /**
     * Mirrors saveMessage: it snapshots the list, clears the saved fields at once, and then either
     * swaps in the server copy or restores the snapshot.
     */
    fun unsaveMessage(messageId: String) {
        val originalMessages = _uiState.value.messages

        // Optimistic update
        _uiState.update { current ->
            current.copy(
                messages = current.messages.map { msg ->
                    if (msg.id == messageId) {
                        msg.copy(isSaved = false, savedByUserId = null, savedAt = null)
                    } else msg
                }
            )
        }

        viewModelScope.launch {
            val result = chatRepository.unsaveMessage(messageId)
            if (result.isSuccess) {
                val serverMsg = result.getOrNull()
                if (serverMsg != null) {
                    _uiState.update { current ->
                        current.copy(
                            messages = current.messages.map { msg ->
                                if (msg.id == messageId) serverMsg else msg
                            }
                        )
                    }
                }
            } else {
                Log.e(TAG, "Failed to unsave message: ${result.exceptionOrNull()?.message}")
                _uiState.update {
                    it.copy(
                        messages = originalMessages,
                        errorMessage = "Failed to remove message from kept"
                    )
                }
            }
        }
    }

    /**
     * Unlike loadInitialData, it leaves the loading flags untouched, ignores a failed message
     * fetch, and merges messages instead of replacing them.
     */
    fun resync() {
        viewModelScope.launch {
            // Re-fetch retention and latest messages
            val retentionResult = chatRepository.getConversationRetention(conversationId)
            if (retentionResult.isSuccess) {
                retentionResult.getOrNull()?.let { setting ->
                    _uiState.update {
                        it.copy(
                            retentionPolicy = setting.retentionPolicy,
                            isRetentionAuthoritative = true,
                            hasRetentionError = false
                        )
                    }
                }
            } else {
                // As in the initial load, a failed refetch only flags an error while no
                // authoritative policy is known.
                _uiState.update {
                    it.copy(
                        hasRetentionError = !it.isRetentionAuthoritative
                    )
                }
            }

            val latestResult = chatRepository.loadMessages(friendId)
            if (latestResult.isSuccess) {
                val freshMessages = latestResult.getOrNull() ?: emptyList()
                _uiState.update { current ->
                    // Fresh messages replace existing ones with the same id; the rest are kept
                    val mergedMap = LinkedHashMap<String, ChatMessage>()
                    // LinkedHashMap keeps insertion order, and putting an existing key again keeps
                    // its first position. For example, current [a, b] merged with fresh [b', c]
                    // gives [a, b', c].
                    current.messages.forEach { existing ->
                        mergedMap[existing.id] = existing
                    }
                    freshMessages.forEach { fresh ->
                        mergedMap[fresh.id] = fresh
                    }
                    current.copy(
                        messages = mergedMap.values.toList()
                    )
                }
            }
        }
    }

    /**
     * Lets the UI drop the message once it has shown it, so the same error is not shown again.
     */
    fun clearErrorMessage() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    /**
     * The transform runs inside update, which may call it more than once if another update races
     * in, so it should have no side effects.
     */
    fun updateMessagesLocally(transform: (List<ChatMessage>) -> List<ChatMessage>) {
        _uiState.update { current ->
            current.copy(
                messages = transform(current.messages)
            )
        }
    }

    companion object {
        /**
         * Tag for every Log call in this class.
         */
        private const val TAG = "DirectChatViewModel"
    }
}
