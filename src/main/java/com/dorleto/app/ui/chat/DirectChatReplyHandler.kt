/*
 * Sets the bound message as the reply target; for deleted messages it does nothing, so any
 * existing reply target stays.
 */
package com.dorleto.app.ui.chat

import androidx.compose.runtime.MutableState
import com.dorleto.app.data.model.ChatMessage

internal class DirectChatReplyHandler(
    private val msg: ChatMessage,
    private val replyToMessage: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        if (!msg.isDeleted) replyToMessage.value = msg
    }
}
