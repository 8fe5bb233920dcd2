/*
 * Renders a small, extra-bold gender tag whose colour the caller picks.
 */
package com.dorleto.app.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun GenderTagText(
    isFemale: Boolean,
    tagColor: Color,
) {
    // There are only two labels: true gives Female and false gives Male. The colour is not tied to
    // the flag, so callers must keep them matched.
    Text(
        text = if (isFemale) "Female" else "Male",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = tagColor,
        fontSize = 10.sp,
        fontWeight = FontWeight.ExtraBold,
    )
}
