package com.dorleto.app.ui.chat

import com.dorleto.app.data.repository.ChatRepository

/**
 * Flags a view-once message in the chat with [friendId] as opened.
 * The result is ignored.
 */
internal suspend fun markViewOnceOpened(
    repository: ChatRepository,
    friendId: String,
    msgId: String
) {
    // Only the repository is updated; no shown message state changes here.
    repository.markViewOnceOpened(friendId, msgId)
}
