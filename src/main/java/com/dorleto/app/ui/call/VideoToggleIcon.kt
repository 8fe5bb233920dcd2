/*
 * Shows a white 22 dp camera icon, drawn crossed out when isVideoActive is false.
 */
package com.dorleto.app.ui.call

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun VideoToggleIcon(isVideoActive: State<Boolean>) {
    // Reading isVideoActive.value here makes the icon recompose when the state changes; it has no
    // click handling, so the toggle action must come from the caller.
    Icon(
        imageVector = if (isVideoActive.value) Icons.Default.Videocam else Icons.Default.VideocamOff,
        contentDescription = "Toggle Video",
        modifier = Modifier.size(22.dp),
        tint = Color.White
    )
}
