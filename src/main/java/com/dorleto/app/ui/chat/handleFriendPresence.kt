/*
 * Copies a presence update into the chat's online and last-seen state, ignoring updates for other
 * users.
 */
package com.dorleto.app.ui.chat

import androidx.compose.runtime.MutableState
import com.dorleto.app.data.model.UserPresence

suspend fun handleFriendPresence(presence: UserPresence, friendId: String, isFriendOnline: MutableState<Boolean>, friendLastSeen: MutableState<String?>) {
    if (presence.userId == friendId) {
        isFriendOnline.value = presence.isOnline
        friendLastSeen.value = presence.lastSeenAt
    }
}
