package com.dorleto.app.ui.call

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.dorleto.app.core.webrtc.WebRtcCallManager
import com.dorleto.app.ui.theme.textSecondary
import io.getstream.webrtc.android.ui.VideoTextureViewRenderer
import kotlin.math.roundToInt

/** A round call button. */
@Composable
private fun CallButton(onClick: () -> Unit, color: Color = Color.White.copy(alpha = 0.12f), content: @Composable () -> Unit) {
    Surface(onClick = onClick, modifier = Modifier.size(56.dp), shape = CircleShape, color = color) {
        Box(contentAlignment = Alignment.Center) { content() }
    }
}

/** The voice layout: partner, status or timer, like and friend request, reactions, controls. */
@Composable
internal fun strangerCallContent(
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
    onLeave: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Spacer(Modifier.height(32.dp))
            Text(peerUsername, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(if (isCallConnected) formatCallDuration(callDurationSeconds) else "Connecting...", color = textSecondary)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Surface(onClick = onFriendRequest, shape = RoundedCornerShape(16.dp), color = Color.Transparent) { FriendStatusContent(isFriend, hasFollowed) }
                Surface(onClick = onLike, enabled = !hasLiked, shape = RoundedCornerShape(16.dp), color = Color.White.copy(alpha = 0.12f)) {
                    Text(if (hasLiked) "♥ Liked" else "♡ Like", color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp))
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            QUICK_REACTIONS.forEach { reaction ->
                Surface(onClick = ReactionSender(onSendReaction, reaction), shape = RoundedCornerShape(16.dp), color = Color.White.copy(alpha = 0.12f)) {
                    ReactionText(reaction)
                }
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                CallButton(onToggleMic, if (isAudioMuted) Color.White else Color.White.copy(alpha = 0.12f)) { MicIconContent(isAudioMuted, Color.White) }
                CallButton(onToggleSpeakerphone) { SpeakerphoneIconContent(isSpeakerphoneOn) }
                CallButton(onRequestVideo) {
                    Icon(Icons.Default.Videocam, contentDescription = if (videoRequestPending) "Video requested" else "Request video", tint = if (videoRequestPending) textSecondary else Color.White)
                }
                CallButton(onReport) { Icon(Icons.Default.Flag, contentDescription = "Report", tint = Color.White) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                CallButton(onLeave, Color(0xFFE53935)) { UpArrowIconContent(Color.White) }
                CallButton(onNext, Color.White.copy(alpha = 0.2f)) { Text("NEXT", style = MaterialTheme.typography.labelSmall, color = Color.White) }
            }
        }
    }
}

/**
 * The video layout: the partner fullscreen, this side in a draggable picture-in-picture (a tap swaps
 * the two), partner and friend state on top, the menu's reactions, report and block, and the controls.
 */
@Composable
internal fun webRtcCallContent(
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
    onFriendRequest: () -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    val lastInteraction = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val isLocalFullscreen = remember { mutableStateOf(false) }
    val showMoreOptions = remember { mutableStateOf(false) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val margin = with(density) { 16.dp.toPx() }
        val maxX = constraints.maxWidth - with(density) { 110.dp.toPx() } - margin
        val maxY = constraints.maxHeight - with(density) { 160.dp.toPx() } - margin
        val offsetX = remember { mutableFloatStateOf(maxX) }
        val offsetY = remember { mutableFloatStateOf(margin) }
        AndroidView(factory = { VideoTextureViewRenderer(it).also(manager::initFullscreenTextureView) }, modifier = Modifier.fillMaxSize())
        Box(
            Modifier
                .offset { IntOffset(offsetX.floatValue.roundToInt(), offsetY.floatValue.roundToInt()) }
                .size(110.dp, 160.dp)
                .clip(RoundedCornerShape(12.dp))
                .pointerInput(manager, maxX, maxY) {
                    awaitEachGesture { handlePipDragGesture(manager, margin, maxX, margin, maxY, coroutineScope, lastInteraction, isLocalFullscreen, offsetX, offsetY) }
                }
        ) {
            AndroidView(factory = { VideoTextureViewRenderer(it).also(manager::initPipTextureView) }, modifier = Modifier.fillMaxSize())
        }
        Column(Modifier.align(Alignment.TopStart).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(peerUsername, color = Color.White, fontWeight = FontWeight.Bold)
            Text(formatCallDuration(callDurationSeconds), color = Color.White, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Surface(onClick = onFriendRequest, shape = RoundedCornerShape(16.dp), color = Color.Transparent) { FriendStatusContent(isFriend, hasFollowed) }
                Surface(onClick = onLike, shape = RoundedCornerShape(16.dp), color = Color.White.copy(alpha = 0.12f)) {
                    Text("♡ Like", color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp))
                }
            }
        }
        Column(Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            if (showMoreOptions.value) VideoCallLayoutActions(onSendReaction, lastInteraction, onReport, onBlock)
            VideoCallControlsContent(isAudioMuted, onToggleMic, onToggleSpeakerphone, isSpeakerphoneOn, onDisableVideo, onNext, isNextInFlight, onLeave, showMoreOptions, lastInteraction)
        }
    }
}
