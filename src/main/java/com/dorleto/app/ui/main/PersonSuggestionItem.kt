/*
 * Renders one person suggestion as a lazy-list row. It takes the entry at index from items and
 * wraps it in a full-width card (16dp rounded corners, 1dp border, surface and border colors from
 * the theme). PersonSuggestionContent draws what goes inside the card.
 */
package com.dorleto.app.ui.main

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorleto.app.data.model.PersonSuggestionDto
import com.dorleto.app.data.repository.ChatRepository
import com.dorleto.app.ui.theme.StrangleColors
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.PersonSuggestionItem(
    items: List<PersonSuggestionDto>,
    colors: StrangleColors,
    context: Context,
    viewingAvatarUser: MutableState<AvatarViewData?>,
    scope: CoroutineScope,
    chatRepository: ChatRepository,
    index: Int,
) {
    // index must lie within items. An index outside that range throws IndexOutOfBoundsException
    // before anything is drawn.
    val person = items[index]
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = colors.surface, border = BorderStroke(1.dp, colors.border)) {
        // context, the avatar-viewing state, the coroutine scope and the repository are passed
        // through unchanged.
        PersonSuggestionContent(person, colors, context, viewingAvatarUser, scope, chatRepository)
    }
}
