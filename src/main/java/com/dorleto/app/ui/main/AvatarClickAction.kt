/*
 * Returns a click handler that opens a person's avatar for viewing through shared state when the
 * avatar is real, or shows a short toast otherwise.
 */
package com.dorleto.app.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dorleto.app.core.util.AvatarHelper
import com.dorleto.app.data.model.PersonSuggestionDto

internal fun avatarClickAction(
    person: PersonSuggestionDto,
    context: Context,
    viewingAvatarUser: MutableState<AvatarViewData?>,
): () -> Unit = {
    if (AvatarHelper.isRealAvatar(person.avatarUrl)) {
        // Whoever observes this state gets the avatar to show, and a null organization name
        // becomes a fixed label.
        viewingAvatarUser.value = AvatarViewData(
            url = person.avatarUrl,
            username = person.username,
            orgName = person.organizationName ?: "Suggested Person",
        )
    } else {
        Toast.makeText(context, "No profile pic is set yet", Toast.LENGTH_SHORT).show()
    }
}
