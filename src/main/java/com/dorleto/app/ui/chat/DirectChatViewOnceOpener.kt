/*
 * Opens the view-once modal for the bound message and marks its id as the active preview, the same
 * field the lightbox and video openers write.
 */
package com.dorleto.app.ui.chat

import androidx.compose.runtime.MutableState
import com.dorleto.app.data.model.ChatMessage

internal class DirectChatViewOnceOpener(
    private val msg: ChatMessage,
    private val viewOnceModalMessage: MutableState<ChatMessage?>,
    private val activePreviewMessageId: MutableState<String?>,
) : (ChatMessage) -> Unit {
    override fun invoke(message: ChatMessage) {
        viewOnceModalMessage.value = msg
        activePreviewMessageId.value = msg.id
    }
}
