/*
 * Shows a reaction string as semi-bold white 12sp text, padded 10dp sideways and 6dp vertically.
 */
package com.dorleto.app.ui.call

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ReactionText(
    reaction: String,
) {
    // It draws no background of its own, so the caller decides what sits behind the fixed white
    // text.
    Text(
        text = reaction,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
