/*
 * Renders a small, extra-bold, 10sp label reading Female or Male in the given colour, padded
 * tightly so it sits as a compact tag.
 */
package com.dorleto.app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun GenderTag(isFemale: Boolean, tagColor: Color) {
    // A false flag always reads Male, since there are only two labels.
    Text(
        text = if (isFemale) "Female" else "Male",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = tagColor, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold
    )
}
