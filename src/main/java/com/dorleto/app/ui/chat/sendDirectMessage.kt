/*
 * Sends a message through the repository and, on success, swaps the local placeholder for the
 * returned message; on failure the list stays as it was.
 */
package com.dorleto.app.ui.chat

import androidx.compose.runtime.MutableState
import com.dorleto.app.data.model.ChatMessage
import com.dorleto.app.data.model.MediaType
import com.dorleto.app.data.repository.ChatRepository

suspend fun sendDirectMessage(chatRepository: ChatRepository, friendId: String, text: String, media: String?, mediaType: MediaType?, fileName: String?, fileSize: Long?, replyId: String?, replyName: String?, replyText: String?, viewOnce: Boolean, messages: MutableState<List<ChatMessage>>, tempId: String) {
    // The media type goes to the repository as its enum name, or null.
    val res = chatRepository.sendMessage(friendId, text, media, mediaType?.name, fileName, fileSize, replyId, replyName, replyText, viewOnce)
    if (res.isSuccess) {
        val sentMsg = res.getOrThrow()
        // Any "local-" message with the same text and media URL also matches, so several such
        // copies all become this one message.
        messages.value = messages.value.map { if (it.id == tempId || (it.id.startsWith("local-") && it.content == text && it.mediaUrl == media)) sentMsg else it }
    }
}
