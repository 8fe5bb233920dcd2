/*
 * Renders the search tab, where the query field switches the list below between live user search
 * results and the repository's suggestions. A LaunchedEffect keyed on the query fetches results
 * after a pause in typing and writes them into local state, which the result rows also receive.
 * Suggestions, connections and sent and received invitations come from ChatRepository flows
 * collected as state, so the list recomposes whenever the repository emits. Suggestions are paged
 * on screen only: a local count decides how many of the collected list are shown.
 */
package com.dorleto.app.ui.main

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorleto.app.data.model.PersonSuggestionDto
import com.dorleto.app.data.model.UserSearchResultDto
import com.dorleto.app.data.repository.AuthRepository
import com.dorleto.app.data.repository.ChatRepository
import com.dorleto.app.ui.theme.StrangleColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * SEARCH: a query field; with a query, the matching users (Chat / accept-then-Chat / Pending /
 * Connect), without one, the suggestions with refresh and "Show more", or the empty state.
 */
@Composable
internal fun SearchTab(
    authRepository: AuthRepository,
    chatRepository: ChatRepository,
    colors: StrangleColors,
    context: Context,
    scope: CoroutineScope,
    viewingAvatarUser: MutableState<AvatarViewData?>,
    onChat: (String, String) -> Unit,
) {
    // rememberSaveable keeps the query across recreation, while the results use plain remember; on
    // recreation the effect starts again with the restored query and fetches afresh.
    var query by rememberSaveable { mutableStateOf("") }
    val searchResults = remember { mutableStateOf<List<UserSearchResultDto>>(emptyList()) }
    val isRefreshingSuggestions = remember { mutableStateOf(false) }
    // Grows by SUGGESTION_PAGE_SIZE for each tap on "Show more" and is handed to
    // SearchSuggestionsHeader as well.
    val visibleSuggestionCount = remember { mutableIntStateOf(SUGGESTION_PAGE_SIZE) }
    val suggestions by chatRepository.suggestions.collectAsState()
    val connections by chatRepository.connections.collectAsState()
    val sent by chatRepository.sentInvitations.collectAsState()
    val received by chatRepository.receivedInvitations.collectAsState()
    // An empty string when nobody is signed in; it is passed to each result row.
    val currentUserId = authRepository.currentUser?.id.orEmpty()

    // Searches once typing pauses; a new query cancels the pending one.
    LaunchedEffect(query) {
        // A blank query clears the results at once, without the delay, so old matches are gone
        // when the user types again.
        if (query.isBlank()) {
            searchResults.value = emptyList()
            return@LaunchedEffect
        }
        // If the query changes during these 300 ms, the effect is cancelled here, so typing "a",
        // "an", "ann" quickly sends only "ann".
        delay(300)
        // The key is the raw query but the request uses the trimmed text, so "ann " searches "ann"
        // again. A failed search leaves the previous results in place.
        chatRepository.searchUsers(query.trim()).onSuccess { searchResults.value = it }
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text("Search by username") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        )
        // The flag is handed to SearchSuggestionsHeader below, so the bar shows while that
        // header's refresh runs.
        if (isRefreshingSuggestions.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        LazyColumn(contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A query made only of spaces counts as blank and shows the suggestions.
            if (query.isNotBlank()) {
                val results = searchResults.value
                // The key lambda maps each entry to its userId; Compose requires keys to be unique
                // within the list.
                items(
                    results.size,
                    key = ItemKeyLambda({ (it as UserSearchResultDto).userId }, results),
                    contentType = ItemContentTypeLambda(NoContentType, results),
                ) { index ->
                    UserSearchResultItem(results, currentUserId, connections, sent, received, colors, context, onChat, scope, chatRepository, viewingAvatarUser, searchResults, index)
                }
            } else {
                item { SearchSuggestionsHeader(scope, chatRepository, suggestions, isRefreshingSuggestions, visibleSuggestionCount, colors) }
                // take() returns the whole list when the count exceeds its size, so the count may
                // run past the number of suggestions.
                val shown = suggestions.take(visibleSuggestionCount.intValue)
                // The empty state shows only when no suggestion is visible; the items() call below
                // then adds nothing.
                if (shown.isEmpty()) item { SearchTabItemContent(colors) }
                items(
                    shown.size,
                    key = ItemKeyLambda({ (it as PersonSuggestionDto).id }, shown),
                    contentType = ItemContentTypeLambda(NoContentType, shown),
                ) { index ->
                    PersonSuggestionItem(shown, colors, context, viewingAvatarUser, scope, chatRepository, index)
                }
                // Once the count reaches the list size, the button disappears. For example, with 3
                // pages allowed and fewer suggestions than that, nothing is left to show.
                if (suggestions.size > shown.size) {
                    item { TextButton(onClick = { visibleSuggestionCount.intValue += SUGGESTION_PAGE_SIZE }) { Text("Show more") } }
                }
            }
        }
    }
}
