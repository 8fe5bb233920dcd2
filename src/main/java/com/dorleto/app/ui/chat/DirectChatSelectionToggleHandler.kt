/*
 * Handles a tap on a message bubble: in selection mode it toggles the message id and leaves
 * selection mode once the set is empty; otherwise it opens the view-once modal for an unviewed
 * view-once message from someone else.
 */
package com.dorleto.app.ui.chat

import androidx.compose.runtime.MutableState
import com.dorleto.app.data.model.ChatMessage

internal class DirectChatSelectionToggleHandler(
    private val isSelected: Boolean,
    private val msg: ChatMessage,
    private val isMine: Boolean,
    private val isSelectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val viewOnceModalMessage: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        if (isSelectionMode.value) {
            // isSelected is fixed when the handler is built, and it alone decides whether the id
            // is added or removed.
            selectedIds.value = if (isSelected) selectedIds.value - msg.id else selectedIds.value + msg.id
            if (selectedIds.value.isEmpty()) isSelectionMode.value = false
        } else if (msg.isViewOnce && !msg.isViewed && !isMine) {
            viewOnceModalMessage.value = msg
        }
    }
}
