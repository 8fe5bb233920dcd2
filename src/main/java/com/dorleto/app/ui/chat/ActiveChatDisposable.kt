package com.dorleto.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult

import com.dorleto.app.core.notification.NotificationHelper

/**
 * Clear the active-chat notification filter on leave, if it still points
 * at this friend.
 */
class ActiveChatDisposable(private val friendId: String) : DisposableEffectResult {
    override fun dispose() {
        // Clear only when the filter is still ours, so a newer chat that set its own id keeps it.
        if (NotificationHelper.activeChatFriendId == friendId) {
            NotificationHelper.activeChatFriendId = null
        }
    }
}
