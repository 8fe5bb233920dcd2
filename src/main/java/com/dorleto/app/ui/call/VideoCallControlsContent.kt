/*
 * Draws a single horizontal row of six circular call-control buttons: more options, video off,
 * speakerphone, mic, leave and next. The caller owns all state: the booleans only choose colors,
 * icons and enablement, and each tap calls back to the caller instead of changing state here. The
 * one exception is showMoreOptionsState, which this row flips itself; the caller reads it to
 * decide whether to show extra options. Every button except Leave also writes the current time
 * into lastInteractionState, so the caller can tell how recently the user touched the controls.
 */
package com.dorleto.app.ui.call

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dorleto.app.ui.theme.StrangleCyan
import com.dorleto.app.ui.theme.StrangleCyanGlow
import com.dorleto.app.ui.theme.StrangleMagentaGlow

/**
 * Both MutableState parameters are shared with the caller: writes here trigger recomposition
 * wherever they are read.
 */
@Composable
internal fun VideoCallControlsContent(
    isAudioMuted: Boolean,
    onToggleMic: () -> Unit,
    onToggleSpeakerphone: () -> Unit,
    isSpeakerphoneOn: Boolean,
    onDisableVideo: () -> Unit,
    onNext: () -> Unit,
    isNextInFlight: Boolean,
    onLeave: () -> Unit,
    showMoreOptionsState: MutableState<Boolean>,
    lastInteractionState: MutableLongState,
) {
    // Fixed 12dp gaps and centered alignment keep the 46dp buttons and the 50dp Next button lined
    // up on one axis.
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // More options toggle
        Surface(
            modifier = Modifier
                .size(46.dp)
                .clickable {
                    lastInteractionState.longValue = System.currentTimeMillis() // reset on interaction
                    // Flips the caller-owned flag in place. Reading `.value` here also subscribes
                    // this composable, so the fill color below updates on the next frame.
                    showMoreOptionsState.value = !showMoreOptionsState.value
                },
            shape = CircleShape,
            color = if (showMoreOptionsState.value) {
                // Translucent cyan marks the options toggle as open; otherwise it uses the same
                // faint white as the other neutral buttons.
                StrangleCyan.copy(alpha = 0.3f)
            } else {
                Color.White.copy(alpha = 0.12f)
            },
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text("☰", color = Color.White, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // Video off
        Surface(
            modifier = Modifier
                .size(46.dp)
                .clickable {
                    lastInteractionState.longValue = System.currentTimeMillis() // reset on interaction
                    // Only forwards the request; whether video actually turns off is up to the
                    // caller's handler.
                    onDisableVideo()
                },
            shape = CircleShape,
            color = Color.White.copy(alpha = 0.12f),
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text("✕", color = Color.White, style = MaterialTheme.typography.bodyMedium)
            }
        }

        // Speakerphone
        Surface(
            modifier = Modifier
                .size(46.dp)
                .clickable {
                    lastInteractionState.longValue = System.currentTimeMillis() // reset on interaction
                    onToggleSpeakerphone()
                },
            shape = CircleShape,
            color = Color.White.copy(alpha = 0.12f),
        ) {
            Box(contentAlignment = Alignment.Center) {
                // Which speaker glyph to draw is decided by SpeakerphoneIconContent from
                // isSpeakerphoneOn.
                SpeakerphoneIconContent(isSpeakerphoneOn = isSpeakerphoneOn)
            }
        }

        // Mic
        Surface(
            modifier = Modifier
                .size(46.dp)
                .clickable {
                    // When isAudioMuted is true, the Surface fill switches to solid white instead
                    // of the 0.12 alpha used by the other buttons.
                    lastInteractionState.longValue = System.currentTimeMillis() // reset on interaction
                    onToggleMic()
                },
            shape = CircleShape,
            color = if (isAudioMuted) Color.White else Color.White.copy(alpha = 0.12f),
        ) {
            Box(contentAlignment = Alignment.Center) {
                MicIconContent(isAudioMuted = isAudioMuted, tint = Color.White)
            }
        }

        // Leave
        Surface(
            modifier = Modifier
                .size(46.dp)
                .clickable { onLeave() },
            shape = CircleShape,
            color = Color(0xFFE53935),
        ) {
            // Leave uses a fixed red fill, and its click calls onLeave without writing
            // lastInteractionState.
            Box(contentAlignment = Alignment.Center) {
                UpArrowIconContent(tint = Color.White)
            }
        }

        // Next
        Surface(
            modifier = Modifier
                .size(50.dp)
                .shadow(
                    elevation = 8.dp,
                    shape = CircleShape,
                    ambientColor = StrangleMagentaGlow,
                    spotColor = StrangleCyanGlow,
                )
                .clickable(enabled = !isNextInFlight) {
                    // Runs only when isNextInFlight is false. While a Next request is pending,
                    // taps are ignored entirely, so they neither stamp the time nor call onNext
                    // again.
                    lastInteractionState.longValue = System.currentTimeMillis() // reset on interaction
                    onNext()
                },
            shape = CircleShape,
            color = Color.Transparent,
        ) {
            // Next is slightly larger at 50dp and has a transparent fill, so the magenta and cyan
            // glow shadow shapes its look.
            Box(contentAlignment = Alignment.Center) {
                Text(
                    "NEXT",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.White,
                )
            }
        }
    }
}
