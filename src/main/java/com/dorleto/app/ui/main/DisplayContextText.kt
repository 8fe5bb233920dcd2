/*
 * Renders a person's display context as small, medium-weight cyan text with fixed padding.
 */
package com.dorleto.app.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorleto.app.data.model.PersonSuggestionDto
import com.dorleto.app.ui.theme.strangleCyanLight

@Composable
internal fun DisplayContextText(person: PersonSuggestionDto) {
    // The string is shown exactly as the person object holds it, with no fallback, so an empty
    // context still takes up its padded space.
    Text(
        text = person.displayContext,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        color = strangleCyanLight,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
    )
}
