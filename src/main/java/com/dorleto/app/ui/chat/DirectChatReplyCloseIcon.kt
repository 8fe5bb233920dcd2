/*
 * Draws the small 16dp cross of the reply preview bar in the theme's secondary text colour;
 * clearing the reply on click is up to the caller.
 */
package com.dorleto.app.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorleto.app.ui.theme.StrangleColors

/** Close button content of the reply preview bar. */
@Composable
internal fun DirectChatReplyCloseIcon(colors: StrangleColors) {
    Icon(Icons.Filled.Close, "Cancel reply", tint = colors.textSecondary, modifier = Modifier.size(16.dp))
}
