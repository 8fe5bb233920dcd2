/*
 * Draws the centered message shown when there are no people to suggest: a bold headline over a
 * smaller hint in a secondary colour. Both colours come from the passed theme object, so the text
 * follows the current palette.
 */
package com.dorleto.app.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorleto.app.ui.theme.StrangleColors

@Composable
internal fun SearchTabEmptyStateContent(colors: StrangleColors) {
    // The box fills the width, so the content is centered against the whole row and not just the
    // width of its text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "No new people to show right now",
                color = colors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(4.dp))
            // Only the hint sets centered text alignment because it may wrap onto several lines;
            // the short headline relies on the column's horizontal centering alone.
            Text(
                text = "New campus candidates will appear as activity updates!",
                color = colors.textSecondary,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
