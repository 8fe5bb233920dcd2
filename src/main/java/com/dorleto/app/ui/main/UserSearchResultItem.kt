/*
 * Renders one user search result as a lazy-list row. It looks up the user at index and works out
 * how that user relates to the current user: whether it is the current user, an existing
 * connection, someone with a pending outgoing invitation, or someone who has sent an invitation.
 * Status strings from the search result are checked alongside the local lists, so either source
 * alone can set a flag. The flags are computed independently and none overrides another.
 * SearchResultRow decides how they combine, inside a bordered, rounded, full-width card.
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
import com.dorleto.app.data.model.Connection
import com.dorleto.app.data.model.InvitationDto
import com.dorleto.app.data.model.UserSearchResultDto
import com.dorleto.app.data.repository.ChatRepository
import com.dorleto.app.ui.theme.StrangleColors
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.UserSearchResultItem(
    items: List<UserSearchResultDto>,
    currentUserId: String,
    connections: List<Connection>,
    sentInvitations: List<InvitationDto>,
    pendingInvitations: List<InvitationDto>,
    colors: StrangleColors,
    context: Context,
    onOpenChat: (String, String) -> Unit,
    scope: CoroutineScope,
    chatRepository: ChatRepository,
    viewingAvatarUser: MutableState<AvatarViewData?>,
    searchResults: MutableState<List<UserSearchResultDto>>,
    index: Int,
) {
    val user = items[index]
    // The same user id means this row shows the current user themself.
    val isMe = user.userId == currentUserId
    // Either the server status "FRIENDS" or a match on friend id in connections is enough. A user
    // with any other status who appears in connections still counts as a connection.
    val isConnection = user.relationshipStatus == "FRIENDS" || connections.any { it.friend.id == user.userId }
    // Pending means an invitation sent to this user, by status, by the local flag set once
    // one is sent, or in sentInvitations.
    val isPending = user.relationshipStatus == "PENDING_SENT" || user.hasOutstandingRequest || sentInvitations.any { it.receiver.id == user.userId }
    // Holds the first invitation this user sent to the current user, or null if there is none.
    // Whether it is null is how a received invitation is detected.
    val receivedInvitation = pendingInvitations.find { it.sender.id == user.userId }

    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = colors.surface, border = BorderStroke(1.dp, colors.border)) {
        // The mutable searchResults state is handed on unchanged, along with the computed flags.
        SearchResultRow(colors, user, context, isMe, isConnection, onOpenChat, receivedInvitation, scope, chatRepository, isPending, viewingAvatarUser, searchResults)
    }
}
