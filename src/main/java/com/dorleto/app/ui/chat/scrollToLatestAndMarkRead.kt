/*
 * Scrolls the list to its first item and, only when the unread count is above zero, resets it and
 * marks the chat read.
 */
package com.dorleto.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import com.dorleto.app.data.repository.ChatRepository

suspend fun scrollToLatestAndMarkRead(listState: LazyListState, chatRepository: ChatRepository, friendId: String, unreadScrolledUpCount: MutableIntState) {
    listState.animateScrollToItem(0)
    // The check runs after the scroll finishes, and a zero count makes no repository call.
    if (unreadScrolledUpCount.intValue > 0) {
        unreadScrolledUpCount.intValue = 0
        chatRepository.markRead(friendId)
    }
}
