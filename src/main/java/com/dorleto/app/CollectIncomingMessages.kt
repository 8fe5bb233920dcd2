package com.dorleto.app

import androidx.compose.runtime.State
import com.dorleto.app.data.repository.AuthState

/**
 * Subscribes to [chatRepository.incomingMessages] while the user is
 * authenticated and shows a notification + chime for any message from
 * someone other than the current user. Does nothing when not authenticated.
 */
suspend fun collectIncomingMessages(activity: MainActivity, authState: State<com.dorleto.app.data.repository.AuthState>) {
    run {
        // The user id is read once at the start and kept for the whole collection. When not
        // authenticated, this returns without subscribing.
        val currentUserId = (authState.value as? AuthState.Authenticated)?.user?.id ?: return
        // collect suspends until the flow completes or the caller is cancelled.
        activity.chatRepository.incomingMessages.collect(IncomingChatCollector(
                currentUserId = currentUserId,
                activity = activity
            ))
    }
}
