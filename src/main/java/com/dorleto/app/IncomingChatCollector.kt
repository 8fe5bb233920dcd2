package com.dorleto.app

import com.dorleto.app.core.notification.NotificationHelper
import com.dorleto.app.core.sound.AppSoundManager
import com.dorleto.app.data.model.ChatMessage
import kotlinx.coroutines.flow.FlowCollector

/**
 * Per-emit handler for [collectIncomingMessages]. Shows a chat notification
 * and plays the chat chime for a message sent by someone else, unless the
 * user is currently viewing the chat with that sender.
 *
 * A message counts as the user's own when its sender is the current user or
 * its id starts with `local-` or `temp_`.
 */
class IncomingChatCollector(
    private val currentUserId: String,
    private val activity: MainActivity
) : FlowCollector<ChatMessage> {
    override suspend fun emit(value: ChatMessage) {
        val msg = value
        // Ids prefixed "local-" or "temp_" count as the user's own whatever their senderId, so
        // such messages never notify or chime.
        val isMine = msg.senderId == currentUserId || msg.id.startsWith("local-") || msg.id.startsWith("temp_")
        // A message with a blank senderId never notifies, even when it is not the user's own.
        if (!isMine && msg.senderId.isNotBlank()) {
            // Suppress the notification and chime when the user is already viewing that chat
            if (NotificationHelper.activeChatFriendId != msg.senderId) {
                // Look up the sender's username in the connections list, falling back to "Friend"
                val senderUsername = activity.chatRepository.connections.value
                    .firstOrNull { it.friend.id == msg.senderId }
                    ?.friend?.username ?: "Friend"
                NotificationHelper.showChatMessageNotification(
                    activity,
                    msg,
                    senderUsername
                )
                // The chime plays only in the same case as the notification, right after it is
                // shown.
                AppSoundManager.playChatChime()
            }
        }
    }
}
