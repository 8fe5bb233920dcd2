/*
 * Marks one opened message in the list, swapping in the updated copy when one is given.
 */
package com.dorleto.app.ui.chat

import androidx.compose.runtime.MutableState
import com.dorleto.app.data.model.ChatMessage

suspend fun applyOpenedMessageUpdate(pair: Pair<String, ChatMessage?>, messages: MutableState<List<ChatMessage>>) {
    val (openedMsgId, updatedMsg) = pair
    messages.value = messages.value.map { item ->
        if (item.id != openedMsgId) {
            item
        } else if (updatedMsg == null) {
            item.copy(isViewed = true)
        } else {
            updatedMsg
        }
    }
}
