/*
 * Renders one tappable choice of the chat's attachment sheet; the caller passes icon, colour,
 * label and click action, and the colour is reused at two strengths, faint for the disc and full
 * for the glyph.
 */
package com.dorleto.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorleto.app.ui.theme.TextSecondary

/** One choice of the attachment sheet: a tinted round icon over its label. */
@Composable
internal fun AttachmentOptionItem(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    // The click sits on the whole Column, so a tap on the disc, the gap or the label all run
    // onClick.
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.clickable(onClick = onClick)) {
        // Clip comes before background, so the 15% alpha fill is drawn as a circle, not a square.
        Box(
            modifier = Modifier.size(52.dp).clip(CircleShape).background(color.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            // The label doubles as the content description, so a screen reader says the same word
            // that is shown below.
            Icon(icon, contentDescription = label, tint = color, modifier = Modifier.size(26.dp))
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = TextSecondary, fontSize = 12.sp)
    }
}
