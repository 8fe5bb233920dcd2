/*
 * Renders the chats tab as one scrolling list built from three repository flows, in this order:
 * received invitations, sent invitations, then connections. Each flow is collected as state, so
 * any change in the repository recomposes the list. Actions run in the caller's scope. Accepting
 * shows the repository's toast and may open the chat through onChat, while declining and the sent
 * rows go through the repository. PersonCard is the shared row layout for received invitations and
 * connections.
 */
package com.dorleto.app.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorleto.app.core.util.StrangleUserAvatar
import com.dorleto.app.data.model.UserProfile
import com.dorleto.app.data.repository.ChatRepository
import com.dorleto.app.ui.theme.StrangleColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * CHATS: received invitations (accept opens the chat, or decline), sent ones still pending (tap
 * to cancel), then the connections, each opening its chat.
 */
@Composable
internal fun ChatsTab(
    chatRepository: ChatRepository,
    colors: StrangleColors,
    context: Context,
    scope: CoroutineScope,
    viewingAvatarUser: MutableState<AvatarViewData?>,
    onChat: (String, String) -> Unit,
) {
    val connections by chatRepository.connections.collectAsState()
    val received by chatRepository.receivedInvitations.collectAsState()
    val sent by chatRepository.sentInvitations.collectAsState()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The REQUESTS and SENT headers only show when their list has items; the CHATS header
        // always shows.
        if (received.isNotEmpty()) item { SectionTitle("REQUESTS", colors) }
        // Each section prefixes its keys with its own letter, so an id that appears in more than
        // one section can't collide inside the single LazyColumn.
        items(received, key = { "r" + it.id }) { inv ->
            PersonCard(inv.sender, colors) {
                Button(
                    onClick = {
                        scope.launch {
                            // The toast and navigation wait for the repository call to return. The
                            // chat opens only when result.chatReady is true; otherwise the toast
                            // is the only feedback.
                            val result = chatRepository.acceptConversationRequest(inv)
                            Toast.makeText(context, result.toastMessage, Toast.LENGTH_SHORT).show()
                            if (result.chatReady) onChat(inv.sender.id, inv.sender.username)
                        }
                    },
                    contentPadding = PaddingValues(horizontal = 12.dp),
                ) { Text("Accept", fontSize = 12.sp) }
                Spacer(Modifier.width(6.dp))
                // Declining shows no toast. The row stays until the receivedInvitations flow no
                // longer contains the invitation.
                OutlinedButton(
                    onClick = { scope.launch { chatRepository.declineInvitation(inv.id) } },
                    contentPadding = PaddingValues(horizontal = 12.dp),
                ) { Text("Decline", fontSize = 12.sp) }
            }
        }
        if (sent.isNotEmpty()) item { SectionTitle("SENT", colors) }
        items(sent, key = { "s" + it.id }) { inv ->
            Surface(shape = RoundedCornerShape(16.dp), color = colors.surface, border = BorderStroke(1.dp, colors.border)) {
                // Sent rows get the same card surface and border here. Their content comes from
                // PendingInvitationRow, which also gets the shared avatar-viewer state.
                PendingInvitationRow(inv, colors, scope, chatRepository, context, viewingAvatarUser)
            }
        }
        item { SectionTitle("CHATS", colors) }
        // With no connections, a hint to use Search stands in for the list.
        if (connections.isEmpty()) item { Text("No chats yet: find people in Search.", color = colors.textSecondary, fontSize = 13.sp) }
        // The whole card is clickable and opens the chat; the empty actions slot adds no buttons.
        items(connections, key = { "c" + it.connectionId }) { connection ->
            PersonCard(connection.friend, colors, Modifier.clickable { onChat(connection.friend.id, connection.friend.username) }) {}
        }
    }
}

/**
 * Grey bold caption with letter spacing, used for each section header.
 */
@Composable
private fun SectionTitle(text: String, colors: StrangleColors) =
    Text(text, color = colors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)

// Card with the user's avatar and @username, and the given actions at its end.
@Composable
private fun PersonCard(user: UserProfile, colors: StrangleColors, modifier: Modifier = Modifier, actions: @Composable () -> Unit) {
    // The caller's modifier is applied first, so a clickable passed in covers the whole card;
    // fillMaxWidth is added after it.
    Surface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = colors.surface, border = BorderStroke(1.dp, colors.border)) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            StrangleUserAvatar(avatarUrl = user.avatarUrl, username = user.username, size = 40.dp)
            Spacer(Modifier.width(10.dp))
            // Weight 1 gives the name all leftover width, which pushes the actions to the end of
            // the row.
            Text("@${user.username}", modifier = Modifier.weight(1f), color = colors.textPrimary, fontWeight = FontWeight.Bold)
            actions()
        }
    }
}
