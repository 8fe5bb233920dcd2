/*
 * Draws one person suggestion as a row. The avatar opens the shared viewer through
 * avatarClickAction. The middle column holds the name, an optional gender tag and the suggestion's
 * context line. The trailing slot shows either Pending or a Connect button. Connect sends an
 * invitation and, on success, reloads sent invites and suggestions. That reload is how the row
 * later turns into Pending; the row keeps no state of its own.
 */
package com.dorleto.app.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorleto.app.core.util.StrangleUserAvatar
import com.dorleto.app.data.model.Gender
import com.dorleto.app.data.model.PersonSuggestionDto
import com.dorleto.app.data.repository.ChatRepository
import com.dorleto.app.ui.theme.StrangleColors
import com.dorleto.app.ui.theme.strangleCyan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One suggested person: avatar (tap to view it enlarged), username with gender tag, the reason
 * for the suggestion, and Connect (a sent invitation shows "Pending" once suggestions reload).
 */
@Composable
internal fun PersonSuggestionContent(
    person: PersonSuggestionDto,
    colors: StrangleColors,
    context: Context,
    viewingAvatarUser: MutableState<AvatarViewData?>,
    scope: CoroutineScope,
    chatRepository: ChatRepository,
) {
    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        // avatarClickAction builds the tap handler from the person, context and shared viewer
        // state.
        StrangleUserAvatar(
            avatarUrl = person.avatarUrl,
            username = person.username,
            size = 44.dp,
            onClick = avatarClickAction(person, context, viewingAvatarUser),
        )
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text column the width left between the avatar and the trailing
        // action.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(person.username, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = colors.textPrimary)
                // The tag appears only for MALE or FEMALE; any other value, including null, shows
                // none.
                if (person.gender == Gender.MALE || person.gender == Gender.FEMALE) {
                    val isFemale = person.gender == Gender.FEMALE
                    // Female and male each get their own fixed tint; the tag background uses the
                    // same tint at 15% alpha.
                    val tint = if (isFemale) Color(0xFFF472B6) else Color(0xFF22D3EE)
                    Spacer(Modifier.width(6.dp))
                    Surface(shape = RoundedCornerShape(10.dp), color = tint.copy(alpha = 0.15f)) {
                        GenderTagText(isFemale = isFemale, tagColor = tint)
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            // DisplayContextText draws the suggestion's reason inside a faint cyan pill.
            Surface(shape = RoundedCornerShape(10.dp), color = strangleCyan.copy(alpha = 0.12f)) {
                DisplayContextText(person)
            }
        }
        // The status is compared with a literal string, so any other value, including null, shows
        // Connect.
        if (person.relationshipStatus == "PENDING_SENT") {
            Text("Pending", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = colors.textMuted)
        } else {
            Button(
                onClick = {
                    scope.launch {
                        // The call runs in the given scope and the toast always shows the result
                        // message. Only on success are sent invites refreshed and suggestions
                        // reloaded, which is what later replaces Connect with Pending; after a
                        // failure the button stays as it was.
                        val result = chatRepository.sendInvite(targetUserId = person.id, targetUsername = person.username)
                        Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                        if (result.success) {
                            chatRepository.refreshSentInvites()
                            chatRepository.loadSuggestions()
                        }
                    }
                },
                modifier = Modifier.height(34.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = strangleCyan, contentColor = Color.Black),
            ) {
                Text("Connect", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
