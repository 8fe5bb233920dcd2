/*
 * Summarizes one friend's chat; the defaults mean no last message, zero unread and timestamp 0.
 */
package com.dorleto.app.data.model

data class ConversationSummary(
    val friendId: String,
    val lastMessage: ChatMessage? = null,
    val unreadCount: Int = 0,
    val isTyping: Boolean = false,
    val lastTimestamp: Long = 0
)
