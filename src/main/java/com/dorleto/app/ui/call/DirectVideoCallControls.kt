/*
 * Renders the control row for a direct video call: a camera toggle, a microphone toggle and a
 * larger hang-up button. The two toggles write the current time into the shared lastInteraction
 * state before calling the call manager, while hang-up only invokes onEnd. Each icon and circle
 * background is chosen by reading the passed-in State values, so the row recomposes whenever the
 * video or mute flags change.
 */
package com.dorleto.app.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dorleto.app.core.webrtc.DirectWebRtcCallManager

@Composable
fun DirectVideoCallControls(
    callManager: DirectWebRtcCallManager,
    onEnd: () -> Unit,
    lastInteraction: androidx.compose.runtime.MutableLongState,
    isVideoActive: androidx.compose.runtime.State<Boolean>,
    isAudioMuted: androidx.compose.runtime.State<Boolean>
) {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The click lambda is remembered with callManager as its only key, so the same instance is
        // reused across recompositions until a different manager is passed in; it stamps the
        // interaction time first and then toggles video.
        IconButton(onClick = remember(callManager) {
            { lastInteraction.longValue = System.currentTimeMillis(); callManager.toggleVideo() }
        }, modifier = Modifier.size(46.dp).clip(CircleShape).background(if (isVideoActive.value) Color.White.copy(alpha = 0.12f) else Color(0xFFEF4444))) {
            Icon(if (isVideoActive.value) Icons.Default.Videocam else Icons.Default.VideocamOff, contentDescription = "Toggle Video", modifier = Modifier.size(22.dp), tint = Color.White)
        }
        // The colour sense is the reverse of the video button: the solid background shows when the
        // flag is true, because this flag reports muted rather than active.
        IconButton(onClick = remember(callManager) {
            { lastInteraction.longValue = System.currentTimeMillis(); callManager.toggleMic() }
        }, modifier = Modifier.size(46.dp).clip(CircleShape).background(if (isAudioMuted.value) Color(0xFFEF4444) else Color.White.copy(alpha = 0.12f))) {
            Icon(if (isAudioMuted.value) Icons.Default.MicOff else Icons.Default.Mic, contentDescription = "Toggle Mic", modifier = Modifier.size(22.dp), tint = Color.White)
        }
        // Hang-up does not touch lastInteraction and is drawn larger, 54 dp against 46 dp, with a
        // fixed solid background.
        IconButton(onClick = onEnd, modifier = Modifier.size(54.dp).clip(CircleShape).background(Color(0xFFEF4444))) {
            Icon(Icons.Default.CallEnd, contentDescription = "End Call", modifier = Modifier.size(26.dp), tint = Color.White)
        }
    }
}
