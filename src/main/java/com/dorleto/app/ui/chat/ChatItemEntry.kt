package com.dorleto.app.ui.chat

import com.dorleto.app.data.model.ChatMessage

/** One row of the chat list: a single message, or several media messages shown together as an album. */
sealed class ChatItemEntry {
    data class Single(val message: ChatMessage) : ChatItemEntry()
    data class Album(val messages: List<ChatMessage>) : ChatItemEntry()
}
