package com.dorleto.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dorleto.app.data.model.ChatMessage
import com.dorleto.app.data.repository.ChatRepository

/**
 * Records a call-log entry through the repository and, on success, appends
 * the returned message locally unless a message with the same id is
 * already shown.
 */
internal suspend fun recordCallLogLocal(
    chatRepository: ChatRepository,
    friendId: String,
    status: String,
    duration: Long,
    activeCallType: State<String>,
    messages: MutableState<List<ChatMessage>>
) {
    // activeCallType is read at call time. On failure nothing is appended and the error is
    // dropped.
    chatRepository.recordCallLog(
        friendId,
        activeCallType.value,
        status,
        duration
    ).onSuccess { msg ->
        if (messages.value.none { it.id == msg.id }) {
            // The same id may already be listed; the check keeps a single row.
            messages.value = messages.value + msg
        }
    }
}
