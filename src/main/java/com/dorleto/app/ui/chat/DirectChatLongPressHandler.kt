/*
 * On long press, opens the context menu for the bound message, but only outside selection mode;
 * while selecting, the press does nothing.
 */
package com.dorleto.app.ui.chat

import androidx.compose.runtime.MutableState
import com.dorleto.app.data.model.ChatMessage

internal class DirectChatLongPressHandler(
    private val msg: ChatMessage,
    private val isSelectionMode: MutableState<Boolean>,
    private val contextMenuMessage: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        if (!isSelectionMode.value) {
            contextMenuMessage.value = msg
        }
    }
}
