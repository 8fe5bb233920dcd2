/*
 * Deletes one message, by id, for the current user only.
 */
package com.dorleto.app.ui.chat

import com.dorleto.app.data.repository.ChatRepository

suspend fun deleteDirectMessageForMe(chatRepository: ChatRepository, msgId: String) {
    chatRepository.deleteMessageForMe(msgId)
}
