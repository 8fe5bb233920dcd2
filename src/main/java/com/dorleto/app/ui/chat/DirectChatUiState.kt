package com.dorleto.app.ui.chat

import com.dorleto.app.data.model.ChatMessage
import com.dorleto.app.data.model.RetentionPolicy

/** What DirectChatViewModel holds for the screen: the conversation's retention setting and its messages. */
data class DirectChatUiState(
    val conversationId: String,
    val retentionPolicy: RetentionPolicy,
    val isRetentionAuthoritative: Boolean,
    val hasRetentionError: Boolean,
    val isRetentionLoading: Boolean,
    val isLoading: Boolean = false,
    val messages: List<ChatMessage> = emptyList(),
    val errorMessage: String? = null
)
