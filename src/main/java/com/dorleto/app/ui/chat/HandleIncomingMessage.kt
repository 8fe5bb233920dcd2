package com.dorleto.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dorleto.app.data.model.ChatMessage
import com.dorleto.app.data.repository.ChatRepository

/**
 * Incoming-message realtime handler.
 *
 * Our own messages echoed back are matched against pending `local-*` /
 * `temp_*` rows by content + mediaUrl so the optimistic row is replaced
 * in-place rather than rendered twice.
 */
internal suspend fun handleIncomingMessage(
    message: ChatMessage,
    friendId: String,
    currentUserId: String,
    listState: LazyListState,
    chatRepository: ChatRepository,
    messages: MutableState<List<ChatMessage>>,
    unreadDividerMessageId: MutableState<String?>,
    unreadScrolledUpCount: MutableIntState,
    unreadDividerCount: MutableIntState
) {
    // If the message is for the currently active chat
    if (message.senderId == friendId || message.recipientId == friendId) {
        // Skip call events that are already shown: same id, or a call row
        // with the same fileName and mediaUrl.
        val isCallEvent = message.mediaType == com.dorleto.app.data.model.MediaType.CALL ||
            (message.mediaUrl in listOf("AUDIO", "VIDEO") && message.content.contains("call", ignoreCase = true))
        if (isCallEvent) {
            // Any call row with the same fileName and mediaUrl counts as a duplicate, whatever its
            // id.
            val dup = messages.value.any {
                it.id == message.id ||
                    ((it.mediaType == com.dorleto.app.data.model.MediaType.CALL ||
                        it.mediaUrl in listOf("AUDIO", "VIDEO")) &&
                        it.fileName == message.fileName &&
                        it.mediaUrl == message.mediaUrl)
            }
            if (dup) return
        }

        // ── If this is MY OWN message echoed back by the server ──
        // Replace the optimistic local/temp version with the server-confirmed one
        // so the id updates from local-<ts> to the server id.
        if (message.senderId == currentUserId || message.id.startsWith("local-") || message.id.startsWith("temp_")) {
            // An echo whose id is already listed is dropped, so repeated echoes add nothing.
            val existsById = messages.value.any { it.id == message.id }
            if (!existsById) {
                // Instead of appending a second copy, find the pending optimistic row
                // (content + mediaUrl match + not already confirmed) and swap it out.
                val pendingIdx = messages.value.indexOfLast { msg ->
                    (msg.id.startsWith("local-") || msg.id.startsWith("temp_")) &&
                        msg.content == message.content &&
                        msg.mediaUrl == message.mediaUrl
                }
                // indexOfLast picks the newest pending row, so two identical sends are replaced
                // one per echo.
                val updated = if (pendingIdx >= 0) {
                    // Swap optimistic → confirmed in-place (keeps list position)
                    messages.value.toMutableList().also { it[pendingIdx] = message }
                } else {
                    // No matching optimistic row — safe to append
                    messages.value + message
                }
                messages.value = updated
            }
        }
        // ── Message from the FRIEND ──
        else {
            val exists = messages.value.any { it.id == message.id }
            if (!exists) {
                // Append directly
                messages.value = messages.value + message

                // Item 0 is treated as the bottom edge; up to 20 px of scroll offset still counts
                // as at the bottom.
                val isAtBottom = listState.firstVisibleItemIndex == 0 &&
                    listState.firstVisibleItemScrollOffset <= 20
                if (isAtBottom) {
                    // The new row is in view, so the whole chat is marked read.
                    chatRepository.markRead(friendId)
                    com.dorleto.app.core.sound.AppSoundManager.playChatChime()
                } else {
                    // The divider stays on the first unread arrival while the user remains
                    // scrolled up.
                    if (unreadDividerMessageId.value == null) unreadDividerMessageId.value = message.id
                    unreadScrolledUpCount.intValue = unreadScrolledUpCount.intValue + 1
                    // The divider count mirrors the running count, e.g. three arrivals while
                    // scrolled up give 3.
                    unreadDividerCount.intValue = unreadScrolledUpCount.intValue
                    com.dorleto.app.core.sound.AppSoundManager.playChatChime()
                }
            }
        }
    }
}
