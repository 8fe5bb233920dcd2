/*
 * Draws a centered block for a selected video that is ready to send: a tinted circular badge
 * holding a video camera icon, the item's name, and a status line. The class holds the item and is
 * invoked as a composable, so it must be called from composition. It reads only currentItem.name
 * and keeps no state of its own.
 */
package com.dorleto.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorleto.app.ui.theme.TextSecondary

internal class VideoReadyContent(private val currentItem: PendingMediaItem) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The fill and the 1dp ring use the same color at 20% and 40% alpha, so the ring shows
            // stronger than the fill. Clipping before background keeps the fill circular.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF8B5CF6).copy(alpha = 0.2f))
                    .border(1.dp, Color(0xFF8B5CF6).copy(alpha = 0.4f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The 38dp icon centered in the 72dp circle leaves (72 - 38) / 2 = 17dp on each
                // side. The null content description gives screen readers no label for it.
                Icon(Icons.Filled.Videocam, null, modifier = Modifier.size(38.dp), tint = Color(0xFF8B5CF6))
            }
            Spacer(Modifier.height(16.dp))
            // An empty name shows the fixed label instead, and any other name is shown as it is.
            Text(currentItem.name.ifEmpty { "Video Selected" }, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("Ready to send", color = TextSecondary, fontSize = 13.sp)
        }
    }
}
