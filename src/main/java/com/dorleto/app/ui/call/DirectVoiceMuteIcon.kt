/*
 * Shows a single white microphone icon that switches to the crossed-out variant while isAudioMuted
 * holds true.
 */
package com.dorleto.app.ui.call

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun DirectVoiceMuteIcon(isAudioMuted: androidx.compose.runtime.State<Boolean>) {
    // Reading value during composition ties this icon to the state, so it redraws whenever the
    // mute flag flips.
    Icon(if (isAudioMuted.value) Icons.Default.MicOff else Icons.Default.Mic, contentDescription = "Mute", modifier = Modifier.size(24.dp), tint = Color.White)
}
