/*
 * Turns the friend's typing flag on for 3000 ms after a typing event from that friend.
 */
package com.dorleto.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun handleFriendTyping(senderId: String, friendId: String, isFriendTyping: MutableState<Boolean>) {
    if (senderId == friendId) {
        isFriendTyping.value = true
        // A later event does not extend this wait, so the earlier call still clears the flag.
        delay(3000)
        isFriendTyping.value = false
    }
}
