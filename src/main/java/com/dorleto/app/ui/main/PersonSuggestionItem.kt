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
import com.dorleto.app.data.model.UserSearchResultDto
import com.dorleto.app.data.repository.ChatRepository
import com.dorleto.app.ui.theme.StrangleColors
import kotlinx.coroutines.CoroutineScope

/**
 * Item content for a lazy list of person suggestions; each index draws one bordered card.
 */
internal class PersonSuggestionItem(
    private val items: List<PersonSuggestionDto>,
    private val colors: StrangleColors,
    private val context: Context,
    private val viewingAvatarUser: MutableState<UserSearchResultDto?>,
    private val scope: CoroutineScope,
    private val chatRepository: ChatRepository
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be below items.size, or this throws, so the list's item count has to
        // match items.
        val person = items[index]
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = colors.surface, border = BorderStroke(1.dp, colors.border)) {
            PersonSuggestionContent(person, colors, context, viewingAvatarUser, scope, chatRepository)
        }
    }
}
