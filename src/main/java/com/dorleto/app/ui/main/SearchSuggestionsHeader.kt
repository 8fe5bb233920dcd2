/*
 * Draws the header above the people suggestions: a starred label with the suggestion count on the
 * left and a refresh button on the right. The caller owns the refreshing flag and the
 * visible-count state, and passes them in. Tapping refresh launches a coroutine in the caller's
 * scope. That coroutine raises the flag, waits for the repository to reload, resets the visible
 * count to one page, then lowers the flag.
 */
package com.dorleto.app.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorleto.app.data.model.PersonSuggestionDto
import com.dorleto.app.data.repository.ChatRepository
import com.dorleto.app.ui.theme.StrangleColors
import com.dorleto.app.ui.theme.strangleMagenta
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Section Header

@Composable
internal fun SearchSuggestionsHeader(
    scope: CoroutineScope,
    repository: ChatRepository,
    suggestions: List<PersonSuggestionDto>,
    isRefreshingSuggestions: MutableState<Boolean>,
    visibleSuggestionCount: MutableIntState,
    colors: StrangleColors
) {
    // SpaceBetween with full width pushes the label group to the start edge and the refresh button
    // to the end edge.
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Null description marks the star as decorative, so screen readers skip it and read
            // only the label text.
            Icon(
                Icons.Default.Star,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = strangleMagenta
            )
            Spacer(Modifier.width(8.dp))
            // The count is the whole list size, not how many are shown; with 12 suggestions and 5
            // visible, the label reads "SUGGESTED FOR YOU (12)".
            Text(
                "SUGGESTED FOR YOU (${suggestions.size})",
                color = strangleMagenta,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
        }

        // Refresh button to get new suggestions
        IconButton(
            onClick = {
                scope.launch {
                    // The suspend call runs in the passed scope, so the click handler returns at
                    // once instead of waiting for the reload.
                    refreshSuggestions(repository, isRefreshingSuggestions, visibleSuggestionCount)
                }
            },
            modifier = Modifier.size(32.dp)
        ) {
            Icon(
                Icons.Default.Refresh,
                contentDescription = "Refresh suggestions",
                modifier = Modifier.size(18.dp),
                tint = colors.textSecondary
            )
        }
    }
}

// Suggestions shown at first, and added by each "Show more".
internal const val SUGGESTION_PAGE_SIZE = 5

// Reloads the suggestions and shows the first page of them again.
private suspend fun refreshSuggestions(
    repository: ChatRepository,
    isRefreshingSuggestions: MutableState<Boolean>,
    visibleSuggestionCount: MutableIntState
) {
    isRefreshingSuggestions.value = true
    repository.loadSuggestions()
    // Set only after the reload returns; if two "Show more" taps had raised the count to 15, a
    // refresh drops it back to 5.
    visibleSuggestionCount.intValue = SUGGESTION_PAGE_SIZE
    // Cleared last, so the flag stays true for the whole reload and the page reset.
    isRefreshingSuggestions.value = false
}
