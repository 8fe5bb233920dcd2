/*
 * Supplies what goes inside the contact-info card's buttons: a close cross and three
 * icon-plus-label contents for voice call, video call and nickname. Voice and video use fixed
 * accent colours for their icons, while the rest take theirs from the passed theme colours; the
 * buttons and their actions are the caller's.
 */
package com.dorleto.app.ui.chat

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorleto.app.ui.theme.StrangleColors
import com.dorleto.app.ui.theme.StrangleCyan
import com.dorleto.app.ui.theme.StrangleMagenta

// Contents of the contact-info card's buttons.

@Composable
internal fun CloseIconContent(colors: StrangleColors) {
    Icon(Icons.Filled.Close, "Close", tint = colors.textSecondary, modifier = Modifier.size(18.dp))
}

/**
 * Icon, spacer and text are emitted without a layout of their own, so the caller's layout places
 * them; the 6dp spacer only separates them when that layout is horizontal.
 */
@Composable
internal fun VoiceCallButtonContent(colors: StrangleColors) {
    // No content description: the "Voice" label beside it already names the button.
    Icon(Icons.Filled.Call, null, tint = StrangleCyan, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Voice", color = colors.textPrimary, fontSize = 13.sp)
}

@Composable
internal fun VideoCallButtonContent(colors: StrangleColors) {
    Icon(Icons.Filled.Videocam, null, tint = StrangleMagenta, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Video", color = colors.textPrimary, fontSize = 13.sp)
}

@Composable
internal fun AliasButtonContent(customAlias: String?, colors: StrangleColors) {
    Icon(Icons.Filled.Edit, null, tint = colors.textSecondary, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    // A null, empty or blank alias all count as unset, so the label reads "Set nickname" for any
    // of them.
    Text(if (customAlias.isNullOrBlank()) "Set nickname" else "Change nickname", color = colors.textPrimary, fontSize = 13.sp)
}
