/*
 * Forwards a picked emoji to the reaction callback together with the id of the bound message.
 */
package com.dorleto.app.ui.chat

import com.dorleto.app.data.model.ChatMessage

internal class DirectChatReactionHandler(
    private val onReactionAdded: (String, String) -> Unit,
    private val msg: ChatMessage,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        onReactionAdded(msg.id, emoji)
    }
}
