/*
 * Passes the new text of one message, with the friend id, to the repository.
 */
package com.dorleto.app.ui.chat

import com.dorleto.app.data.repository.ChatRepository

suspend fun editDirectMessage(chatRepository: ChatRepository, friendId: String, msgId: String, newText: String) {
    chatRepository.editMessage(friendId, msgId, newText)
}
