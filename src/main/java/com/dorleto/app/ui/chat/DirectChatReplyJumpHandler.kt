/*
 * Scrolls the chat list to the item holding a replied-to message, where an item matches if it is
 * that single message or an album containing it. It searches the displayed items first; if the id
 * is absent there, it searches the full reversed list, grows the visible count and scrolls to that
 * position. When neither list holds the id, nothing happens.
 */
package com.dorleto.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DirectChatReplyJumpHandler(
    private val displayedClusters: List<ChatItemEntry>,
    private val coroutineScope: CoroutineScope,
    private val reversedClusters: List<ChatItemEntry>,
    private val listState: LazyListState,
    private val visibleMessageCount: MutableIntState,
) : (String) -> Unit {
    override fun invoke(replyId: String) {
        val targetIdx = displayedClusters.indexOfFirst { c ->
            when (c) {
                is ChatItemEntry.Single -> c.message.id == replyId
                is ChatItemEntry.Album -> c.messages.any { it.id == replyId }
            }
        }
        if (targetIdx < 0) {
            // Not among the displayed items: widen the visible window, then scroll.
            val fullIdx = reversedClusters.indexOfFirst { c ->
                when (c) {
                    is ChatItemEntry.Single -> c.message.id == replyId
                    is ChatItemEntry.Album -> c.messages.any { it.id == replyId }
                }
            }
            if (fullIdx >= 0) {
                // Keeps 15 items past the target loaded without exceeding the list: with fullIdx
                // 40, count 20 and 50 items, max gives 55, capped to 50.
                visibleMessageCount.intValue = kotlin.math.max(visibleMessageCount.intValue, fullIdx + 15)
                    .coerceAtMost(reversedClusters.size)
                coroutineScope.launch {
                    listState.animateScrollToItem(fullIdx)
                }
            }
        } else {
            coroutineScope.launch {
                listState.animateScrollToItem(targetIdx)
            }
        }
    }
}
