package com.dorleto.app.ui.call

import androidx.compose.runtime.Composable

// Takes the arguments of the call content and forwards them to it.
@Composable
fun StrangerCallContentLambda(
    peerUsername: String,
    callDurationSeconds: Long,
    isCallConnected: Boolean,
    isAudioMuted: Boolean,
    isSpeakerphoneOn: Boolean,
    hasLiked: Boolean,
    hasFollowed: Boolean,
    isFriend: Boolean,
    videoRequestPending: Boolean,
    onToggleMic: () -> Unit,
    onToggleSpeakerphone: () -> Unit,
    onLike: () -> Unit,
    onFriendRequest: () -> Unit,
    onRequestVideo: () -> Unit,
    onSendReaction: (String) -> Unit,
    onReport: () -> Unit,
    onNext: () -> Unit,
    onLeave: () -> Unit
) {
    /**
     * Arguments go by position, and the seven flags and eight no-argument actions share types. A
     * swapped position still compiles but wires the wrong handler. onSendReaction sits between
     * onRequestVideo and onReport.
     */
    strangerCallContent(
        peerUsername, callDurationSeconds, isCallConnected, isAudioMuted, isSpeakerphoneOn, hasLiked, hasFollowed, isFriend, videoRequestPending,
        onToggleMic, onToggleSpeakerphone, onLike, onFriendRequest, onRequestVideo, onSendReaction,
        onReport, onNext, onLeave
    )
}
