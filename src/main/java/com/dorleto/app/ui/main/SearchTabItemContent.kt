/*
 * Wraps the empty-state message in a rounded, bordered card that spans the list width, taking its
 * surface and border colours from the theme object.
 */
package com.dorleto.app.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorleto.app.ui.theme.StrangleColors

// Card shown as a list item when there are no suggestions.
@Composable
internal fun LazyItemScope.SearchTabItemContent(colors: StrangleColors) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.border),
    ) {
        // The same colours object is passed down, so the card and the message text share one
        // palette.
        SearchTabEmptyStateContent(colors = colors)
    }
}
