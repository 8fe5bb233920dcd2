package com.dorleto.app.ui.chat

import com.dorleto.app.data.repository.ChatRepository

/**
 * Deletes a message in the chat with [friendId] for both participants.
 * The result is ignored.
 */
internal suspend fun deleteMessageForEveryone(
    repository: ChatRepository,
    friendId: String,
    msgId: String
) {
    // Only the repository call runs; no message list shown on screen is changed here.
    repository.deleteMessageForEveryone(friendId, msgId)
}
