package com.dorleto.app.ui.call

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorleto.app.core.webrtc.CallSignalingClient
import com.dorleto.app.data.model.MatchSession
import com.dorleto.app.data.repository.MatchingRepository

/**
 * Sends a follow request to the current peer, dispatches the
 * "Let's be friends" reaction over signaling, and shows a confirmation toast.
 */
internal suspend fun sendFriendRequest(
    matchingRepository: MatchingRepository,
    signalingClient: CallSignalingClient?,
    context: Context,
    currentSession: MutableState<MatchSession>,
) {
    // The peer is read once here, but the toast reads the session again when it is shown.
    val targetUserId = currentSession.value.peer.id
    // If this call throws, neither the reaction nor the toast is sent.
    matchingRepository.followUser(targetUserId)
    // With no signaling client the reaction is skipped, but the toast is still shown.
    signalingClient?.sendReaction("Let's be friends")
    Toast.makeText(context, "Friend request sent to ${currentSession.value.peer.username}!", Toast.LENGTH_SHORT).show()
}
