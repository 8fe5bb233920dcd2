/*
 * Draws the glyphs inside the stranger call's control buttons, each a 22dp Material icon chosen
 * from one flag or tinted by the caller; the buttons and what a press does belong to their
 * callers.
 */
package com.dorleto.app.ui.call

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Icons of the stranger call's control buttons (VideoCallControlsContent and the voice layout).

@Composable
internal fun SpeakerphoneIconContent(isSpeakerphoneOn: Boolean) {
    // The glyph shows the current route: VolumeUp while speakerphone is on, VolumeDown otherwise,
    // always in white.
    Icon(if (isSpeakerphoneOn) Icons.Default.VolumeUp else Icons.Default.VolumeDown, contentDescription = "Speakerphone", modifier = Modifier.size(22.dp), tint = Color.White)
}

// Muted, the button turns white, so the glyph turns black.
@Composable
internal fun MicIconContent(isAudioMuted: Boolean, tint: Color) {
    Icon(if (isAudioMuted) Icons.Default.MicOff else Icons.Default.Mic, contentDescription = "Mute", modifier = Modifier.size(22.dp), tint = if (isAudioMuted) Color.Black else tint)
}

@Composable
internal fun UpArrowIconContent(tint: Color) {
    // Only the tint comes from the caller; screen readers announce the arrow as "Leave".
    Icon(Icons.Default.ArrowUpward, contentDescription = "Leave", modifier = Modifier.size(22.dp), tint = tint)
}
