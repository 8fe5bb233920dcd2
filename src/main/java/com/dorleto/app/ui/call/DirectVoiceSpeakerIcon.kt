/*
 * Shows a speakerphone indicator icon whose glyph and tint both follow the isSpeakerphoneOn state.
 */
package com.dorleto.app.ui.call

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun DirectVoiceSpeakerIcon(isSpeakerphoneOn: androidx.compose.runtime.State<Boolean>) {
    // When the speaker is on, the icon is VolumeUp tinted black, otherwise VolumeDown tinted
    // white; both choices read the same state value, so they always change together.
    Icon(if (isSpeakerphoneOn.value) Icons.Default.VolumeUp else Icons.Default.VolumeDown, contentDescription = "Speakerphone", modifier = Modifier.size(24.dp), tint = if (isSpeakerphoneOn.value) Color.Black else Color.White)
}
