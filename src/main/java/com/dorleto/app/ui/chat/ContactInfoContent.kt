/*
 * Builds the contact info panel for a chat friend as a composable object: a header with a close
 * button, the avatar, the name and an optional alias line, a presence and gender row, then voice,
 * video and rename actions. The caller passes in display values and callbacks along with several
 * MutableState holders, and the panel writes to those holders instead of keeping any state of its
 * own. Each action button first sets showContactInfoModal to false, then either calls onStartCall
 * or prepares and raises the rename dialog flag.
 */
package com.dorleto.app.ui.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorleto.app.core.util.StrangleUserAvatar
import com.dorleto.app.data.model.Gender
import com.dorleto.app.ui.theme.StrangleColors
import com.dorleto.app.ui.theme.TextSecondary
import com.dorleto.app.ui.theme.strangleCyan
import com.dorleto.app.ui.theme.strangleMagenta
import com.dorleto.app.ui.theme.whatsAppGreen

class ContactInfoContent(
    private val friendAvatarUrl: String?,
    private val friendUsername: String,
    private val onAvatarClick: () -> Unit,
    private val colors: StrangleColors,
    private val displayName: String,
    private val customAlias: String?,
    private val showContactInfoModal: MutableState<Boolean>,
    private val currentFriendUsername: MutableState<String>,
    private val isFriendOnline: Boolean,
    private val friendLastSeen: String?,
    private val friendGender: Gender?,
    private val onStartCall: (Boolean) -> Unit,
    private val renameInputText: MutableState<String>,
    private val showRenameDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    /**
     * Reads currentFriendUsername.value during composition, so a change to that state makes this
     * content recompose. Every other field is a plain value that is fixed for this instance.
     */
    @Composable
    override operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Outlined.Info,
                        null,
                        modifier = Modifier.size(20.dp),
                        tint = strangleCyan
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Contact Info", color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                // Only sets the flag to false. Nothing in this content checks
                // showContactInfoModal, so hiding the panel depends on whatever composes it
                // reacting to the flag.
                IconButton(
                    onClick = { showContactInfoModal.value = false },
                    modifier = Modifier.size(32.dp)
                ) {
                    CloseIconContent(colors)
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            // The avatar click is handed straight to onAvatarClick. The 2.dp border is a
            // cyan-to-magenta linear gradient.
            StrangleUserAvatar(
                imageUrl = friendAvatarUrl,
                username = friendUsername,
                size = 80.dp,
                showBorder = true,
                borderWidth = 2.dp,
                borderBrush = Brush.linearGradient(listOf(strangleCyan, strangleMagenta)),
                onClick = onAvatarClick
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(displayName, color = colors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The check uses isNullOrBlank, so an alias of "   " counts as none and the handle
            // line stays hidden. An alias of "Bob" shows it.
            if (!customAlias.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(2.dp))
                // Takes the handle from the currentFriendUsername state rather than from
                // friendUsername, so the two can differ.
                Text("@${currentFriendUsername.value} • Private nickname", color = strangleCyan, fontSize = 12.sp)
            }
            Spacer(modifier = Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An 8.dp dot clipped to a circle, whose colour follows the same online test as
                // the status text.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(if (isFriendOnline) whatsAppGreen else TextSecondary)
                )
                Spacer(modifier = Modifier.width(6.dp))
                // Online takes priority over everything else. When the friend is offline, a
                // non-blank friendLastSeen is passed to formatLastSeenTime. With isFriendOnline
                // false and friendLastSeen null or "", the text is "Offline".
                Text(
                    text = if (isFriendOnline) "Online" else if (!friendLastSeen.isNullOrBlank()) "Last seen ${formatLastSeenTime(friendLastSeen)}" else "Offline",
                    color = if (isFriendOnline) whatsAppGreen else colors.textSecondary,
                    fontSize = 12.sp
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text("•", color = colors.textMuted, fontSize = 12.sp)
                Spacer(modifier = Modifier.width(8.dp))
                // Null and any Gender value other than MALE or FEMALE fall through to "Peer".
                Text(
                    text = when (friendGender) {
                        Gender.MALE -> "Male"
                        Gender.FEMALE -> "Female"
                        else -> "Peer"
                    },
                    color = colors.textSecondary,
                    fontSize = 12.sp
                )
            }
            Spacer(modifier = Modifier.height(20.dp))
            // Both buttons use weight(1f), so they split the width left after the 12.dp gap
            // equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Clears the modal flag before calling onStartCall. The argument true goes with
                // the voice button content and false with the video button content.
                Button(
                    onClick = {
                        showContactInfoModal.value = false
                        onStartCall(true)
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.card)
                ) { VoiceCallButtonContent(colors) }
                Button(
                    onClick = {
                        showContactInfoModal.value = false
                        onStartCall(false)
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.card)
                ) { VideoCallButtonContent(colors) }
            }
            Spacer(modifier = Modifier.height(10.dp))
            // Seeds renameInputText with the current alias, or an empty string when customAlias is
            // null, so the rename dialog opens prefilled. The modal flag is cleared before the
            // rename flag is set.
            OutlinedButton(
                onClick = {
                    showContactInfoModal.value = false
                    renameInputText.value = customAlias ?: ""
                    showRenameDialog.value = true
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, colors.border)
            ) { AliasButtonContent(customAlias, colors) }
        }
    }
}
