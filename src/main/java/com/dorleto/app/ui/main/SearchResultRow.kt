/*
 * Renders one user from a search result list as a horizontal row with a tappable circular avatar,
 * a name column and one action chosen from the relationship flags. Tapping the avatar writes an
 * AvatarViewData into the caller-owned viewingAvatarUser state, so whatever observes that state
 * draws the preview. The action buttons run ChatRepository calls in the caller's coroutine scope
 * and report the outcome with a Toast. They then either hand off to onOpenChat or patch the shared
 * searchResults list. PendingSentLabel and GenderTagLabel are private pieces used only by this
 * row.
 */
package com.dorleto.app.ui.main

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dorleto.app.core.util.AvatarHelper
import com.dorleto.app.data.model.Gender
import com.dorleto.app.data.model.InvitationDto
import com.dorleto.app.data.model.UserSearchResultDto
import com.dorleto.app.data.repository.ChatRepository
import com.dorleto.app.ui.theme.StrangleColors
import com.dorleto.app.ui.theme.strangleCyan
import com.dorleto.app.ui.theme.strangleCyanLight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Row in the search results. Shows avatar, username, gender tag,
 * a (You) marker on your own card, organization line, and a
 * context-dependent action:
 *   - "Chat" (friends)
 *   - accept button (a pending inbound invite from this user)
 *   - "Pending" (outgoing invite already in flight)
 *   - "Connect" (default, send new invite)
 *
 * The avatar opens an in-place preview.
 */
// ---------------------------------------------------------------------------
// Search Result Row
// ---------------------------------------------------------------------------

@Composable
internal fun SearchResultRow(
    colors: StrangleColors,
    user: UserSearchResultDto,
    context: Context,
    isSelf: Boolean,
    isFriend: Boolean,
    onOpenChat: (String, String) -> Unit,
    matchingReceivedInv: InvitationDto?,
    scope: CoroutineScope,
    chatRepository: ChatRepository,
    isPendingSent: Boolean,
    viewingAvatarUser: MutableState<AvatarViewData?>,
    searchResults: MutableState<List<UserSearchResultDto>>,
) {
    Row(
        modifier = Modifier
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tap the avatar to open an in-place preview.
        val onAvatarClick = remember(user, context) {
            {
                // The preview URL comes from AvatarDelivery using both avatarUrl and
                // avatarVersion. The same avatarVersion is also passed on as uploadedAt.
                val fullAvatarUrl = com.dorleto.app.core.util.AvatarDelivery
                    .fullUrl(context, user.avatarUrl, user.avatarVersion)
                // When no full URL can be built, the tap does nothing and viewingAvatarUser keeps
                // its previous value.
                if (fullAvatarUrl != null) {
                    // isVerified is true if either verifiedByAdmin or isOrganizationAdmin is set.
                    viewingAvatarUser.value = AvatarViewData(
                        url = fullAvatarUrl,
                        username = user.username,
                        isVerified = user.verifiedByAdmin || user.isOrganizationAdmin,
                        uploadedAt = user.avatarVersion,
                    )
                }
            }
        }
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(colors.border)
                .clickable(onClick = onAvatarClick),
            contentAlignment = Alignment.Center,
        ) {
            // The thumbnail loads user.avatarUrl directly, not the versioned full URL. When
            // isRealAvatar rejects the URL, the generic person icon is drawn on the
            // border-coloured circle instead.
            if (AvatarHelper.isRealAvatar(user.avatarUrl)) {
                AsyncImage(
                    model = user.avatarUrl,
                    contentDescription = user.username,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(
                    Icons.Default.Person,
                    contentDescription = null,
                    tint = colors.textPrimary,
                    modifier = Modifier.size(24.dp),
                )
            }
        }

        Spacer(Modifier.width(12.dp))

        // weight(1f) gives the text column whatever width is left after the avatar, the spacer and
        // the action control.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            // Username with a gender tag and a (You) marker on your own card.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = user.username,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    color = colors.textPrimary,
                )
                // Only MALE and FEMALE get a tag. Any other gender value shows no tag and no extra
                // spacer.
                if (user.gender == Gender.MALE ||
                    user.gender == Gender.FEMALE
                ) {
                    Spacer(Modifier.width(6.dp))
                    val isFemale = user.gender == Gender.FEMALE
                    // All three colours depend only on isFemale, so each branch pairs a fill, a
                    // text tint and a border of its own. The fill and border differ only in their
                    // alpha byte.
                    val bg = if (isFemale) Color(0x26EC4899) else Color(0x2606B6D4)
                    val tint = if (isFemale) Color(0xFFF472B6) else Color(0xFF22D3EE)
                    val border = if (isFemale) Color(0x4DEC4899) else Color(0x4D06B6D4)
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = bg,
                        border = BorderStroke(1.dp, border),
                    ) {
                        GenderTagLabel(female = isFemale, tint = tint)
                    }
                }
                // The (You) marker can appear next to a gender tag, after it.
                if (isSelf) {
                    Spacer(Modifier.width(6.dp))
                    Text("(You)", fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = strangleCyan)
                }
            }
            val org = user.organizationName
            // A null or empty organizationName both fall back to the fixed "Campus peer" line, so
            // the second line always renders.
            if (!org.isNullOrEmpty()) {
                Text(
                    text = org,
                    fontSize = 12.sp,
                    color = colors.textSecondary,
                )
            } else {
                Text(
                    text = "Campus peer",
                    fontSize = 12.sp,
                    color = colors.textSecondary,
                )
            }
        }

        // Action area. Pick the most useful button based on relationship.
        when {
            isSelf -> Unit   // no action on your own card
            // Branch order decides which action wins when several flags hold. The user's own card
            // shows nothing, even if other flags are set. A friend shows Chat even with an invite
            // outstanding. A received invite outranks a pending sent one, and Connect shows only
            // when none of these apply.
            isFriend -> {
                Button(
                    onClick = remember(onOpenChat, user) {
                        // Skip when the row has no user id.
                        {
                            if (user.userId.isNotEmpty()) {
                                onOpenChat(user.userId, user.username)
                            }
                        }
                    },
                    modifier = Modifier.height(34.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = strangleCyan.copy(alpha = 0.15f),
                        contentColor = strangleCyanLight,
                    ),
                    border = BorderStroke(1.dp, strangleCyan.copy(alpha = 0.5f)),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                ) {
                    Text("Chat", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
            // This button accepts the invitation this user sent. Its label is Chat, like the
            // friend button, but its colours are filled cyan with black text.
            matchingReceivedInv != null -> {
                Button(
                    onClick = remember(scope, chatRepository, matchingReceivedInv, context, onOpenChat) {
                        {
                            // The coroutine runs in the caller's scope, so its lifetime follows
                            // that scope. A Toast shows the repository's message whether or not
                            // the accept succeeded.
                            scope.launch {
                                val result = chatRepository.acceptConversationRequest(matchingReceivedInv)
                                android.widget.Toast.makeText(context, result.toastMessage, android.widget.Toast.LENGTH_LONG).show()
                                // Chat opens only when the result reports chatReady. It uses the
                                // invitation sender's id, and the fixed fallback name replaces a
                                // null sender username.
                                if (result.chatReady) onOpenChat(matchingReceivedInv.sender.id, matchingReceivedInv.sender.username ?: "Strangler")
                            }
                        }
                    },
                    modifier = Modifier.height(34.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = strangleCyan,
                        contentColor = Color.Black,
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text("Chat", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
            isPendingSent -> {
                // This is a plain Surface with no click handler, so a row flagged as pending
                // offers no way to send another invite.
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = colors.surface,
                    border = BorderStroke(1.dp, colors.border),
                ) {
                    PendingSentLabel(colors = colors)
                }
            }
            else -> {
                Button(
                    onClick = remember(scope, chatRepository, user, context) {
                        {
                            scope.launch {
                                // Send the request and flip the row to
                                // pending on success.
                                val result = chatRepository.sendInvite(
                                    targetUserId = user.userId,
                                    targetUsername = user.username,
                                )
                                // A successful send gets a short Toast and a failure a long one,
                                // so error messages stay on screen longer.
                                val toastLength = if (result.success) {
                                    android.widget.Toast.LENGTH_SHORT
                                } else {
                                    android.widget.Toast.LENGTH_LONG
                                }
                                android.widget.Toast.makeText(context, result.message, toastLength).show()
                                // The sent-invite list is refreshed after every attempt,
                                // successful or not, and after the Toast is queued.
                                chatRepository.refreshSentInvites()
                                // Mutable state observed by the body
                                if (result.success) {
                                    // The list is rebuilt so the MutableState gets a new value and
                                    // its observers recompose. Every row whose userId matches gets
                                    // a copy with hasOutstandingRequest = true, and all other rows
                                    // are reused unchanged. On failure the list is left as it was.
                                    searchResults.value = searchResults.value.map { row ->
                                        if (row.userId == user.userId) row.copy(hasOutstandingRequest = true)
                                        else row
                                    }
                                }
                            }
                        }
                    },
                    modifier = Modifier.height(34.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = strangleCyan,
                        contentColor = Color.Black,
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text("Connect", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

// "Pending" pill shown in place of the action button.
@Composable
private fun PendingSentLabel(
    colors: StrangleColors,
) {
    // The check icon and the text share textMuted and sit 5dp apart, which keeps the pill visually
    // quieter than the active buttons.
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
            tint = colors.textMuted,
            modifier = Modifier.size(12.dp),
        )
        Text(
            text = "Pending",
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            color = colors.textMuted,
        )
    }
}

// Small gender tag sized to sit inline with the username.
@Composable
private fun GenderTagLabel(
    female: Boolean,
    tint: Color,
) {
    Row(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 9sp bold text with 1dp vertical padding keeps the tag shorter than the 15sp username
        // it sits beside.
        Text(if (female) "Female" else "Male", color = tint, fontSize = 9.sp, fontWeight = FontWeight.Bold)
    }
}
