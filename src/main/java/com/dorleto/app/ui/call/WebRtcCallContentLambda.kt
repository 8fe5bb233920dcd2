package com.dorleto.app.ui.call

import androidx.compose.runtime.Composable
import com.dorleto.app.core.webrtc.WebRtcCallManager

// Takes the call manager and the arguments of the call content and forwards them to it.
@Composable
fun WebRtcCallContentLambda(
    manager: WebRtcCallManager,
    peerUsername: String,
    callDurationSeconds: Long,
    isAudioMuted: Boolean,
    isSpeakerphoneOn: Boolean,
    isNextInFlight: Boolean,
    isFriend: Boolean,
    hasFollowed: Boolean,
    onToggleMic: () -> Unit,
    onToggleSpeakerphone: () -> Unit,
    onDisableVideo: () -> Unit,
    onNext: () -> Unit,
    onLeave: () -> Unit,
    onLike: () -> Unit,
    onSendReaction: (String) -> Unit,
    onReport: () -> Unit,
    onBlock: () -> Unit,
    onFriendRequest: () -> Unit
) {
    /**
     * The order must match webRtcCallContent exactly. The five flags and nine no-argument actions
     * share types, so a swap still compiles. onSendReaction comes after onLike.
     */
    webRtcCallContent(
        manager, peerUsername, callDurationSeconds, isAudioMuted, isSpeakerphoneOn, isNextInFlight, isFriend, hasFollowed,
        onToggleMic, onToggleSpeakerphone, onDisableVideo, onNext, onLeave, onLike, onSendReaction,
        onReport, onBlock, onFriendRequest
    )
}
