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

/**
 * Item content for a lazy list of search results; relationship flags are worked out per row from
 * the lists passed in.
 */
internal class UserSearchResultItem(
    private val items: List<UserSearchResultDto>,
    private val currentUserId: String,
    private val connections: List<Connection>,
    private val sentInvitations: List<InvitationDto>,
    private val pendingInvitations: List<InvitationDto>,
    private val colors: StrangleColors,
    private val context: Context,
    private val onOpenChat: (UserSearchResultDto, InvitationDto?) -> Unit,
    private val scope: CoroutineScope,
    private val chatRepository: ChatRepository,
    private val viewingAvatarUser: MutableState<UserSearchResultDto?>,
    private val searchResults: MutableState<List<UserSearchResultDto>>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val user = items[index]
        val isMe = user.id == currentUserId
        // Either the result's own status or a matching local connection marks the user as
        // connected.
        val isConnection = user.relationshipStatus == "FRIENDS" || connections.any { it.friend.id == user.id }
        // Pending means an invitation sent to this user, by status or in sentInvitations.
        val isPending = user.relationshipStatus == "PENDING_SENT" || sentInvitations.any { it.receiver.id == user.id }
        // Null when this user sent no invitation; with several, the first in the list wins.
        val receivedInvitation = pendingInvitations.find { it.sender.id == user.id }

        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = colors.surface, border = BorderStroke(1.dp, colors.border)) {
            UserSearchResultContent(colors, user, context, isMe, isConnection, onOpenChat, receivedInvitation, scope, chatRepository, isPending, viewingAvatarUser, searchResults)
        }
    }
}
