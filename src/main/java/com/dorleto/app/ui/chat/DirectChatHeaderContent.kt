/*
 * Renders the top bar of a one-to-one chat in one of three forms chosen by shared flags: a
 * selection bar while messages are picked, a search bar while searching, and otherwise the contact
 * header with avatar, presence status, call buttons and an overflow menu. The class holds the
 * caller's MutableState objects and writes to them from click handlers, so the surrounding screen
 * reacts through recomposition rather than through callbacks. Plain values such as messages,
 * searchMatches and the presence fields are read as given for the current composition. Selection
 * mode is checked before search mode, so if both flags are true the selection bar is shown.
 */
package com.dorleto.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorleto.app.core.util.StrangleUserAvatar
import com.dorleto.app.data.model.ChatMessage
import com.dorleto.app.data.model.Gender
import com.dorleto.app.data.model.RetentionPolicy
import com.dorleto.app.data.model.UserProfile
import com.dorleto.app.ui.theme.StrangleColors
import com.dorleto.app.ui.theme.strangleCyan
import com.dorleto.app.ui.theme.strangleCyanLight
import com.dorleto.app.ui.theme.strangleMagenta
import com.dorleto.app.ui.theme.whatsAppGreen

internal class DirectChatHeaderContent(
    private val isSelectionMode: MutableState<Boolean>,
    private val colors: StrangleColors,
    private val messages: List<ChatMessage>,
    private val context: Context,
    private val selectedIds: MutableState<Set<String>>,
    private val messagesToForward: MutableState<List<ChatMessage>>,
    private val showForwardModal: MutableState<Boolean>,
    private val showBatchDeleteConfirm: MutableState<Boolean>,
    private val isSearchMode: MutableState<Boolean>,
    private val searchMatches: List<Int>,
    private val clampedSearchIdx: Int,
    private val searchQuery: MutableState<String>,
    private val searchMatchIndex: MutableState<Int>,
    private val onBack: () -> Unit,
    private val onStartCall: (Boolean) -> Unit,
    private val friendAvatarUrl: String,
    private val friendUsername: String,
    private val onAvatarClick: () -> Unit,
    private val isFriendOnline: Boolean,
    private val displayName: String,
    private val isFriendTyping: Boolean,
    private val friendLastSeen: String?,
    private val customAlias: String?,
    private val currentUser: UserProfile?,
    private val showMoreMenu: MutableState<Boolean>,
    private val showContactInfoModal: MutableState<Boolean>,
    private val renameInputText: MutableState<String>,
    private val showRenameDialog: MutableState<Boolean>,
    private val isChatMuted: MutableState<Boolean>,
    private val isRetentionLoading: Boolean,
    private val isRetentionUnavailable: Boolean,
    private val retentionPolicy: RetentionPolicy,
    private val showRetentionDialog: MutableState<Boolean>,
    private val showRemoveFriendDialog: MutableState<Boolean>,
    private val showBlockDialog: MutableState<Boolean>,
    private val showClearChatDialog: MutableState<Boolean>
) : @Composable () -> Unit {

    // Exactly one of the three Row branches is emitted per composition. Each Row uses the same
    // full width, status-bar inset and padding.
    @Composable
    override fun invoke() {
            if (isSelectionMode.value) {
                // ── Selection Header ──────────────────────────────────
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 4.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Leaving selection also clears selectedIds, so entering selection again
                    // starts with nothing picked rather than the previous picks.
                    IconButton(
                        onClick = {
                            isSelectionMode.value = false
                            selectedIds.value = emptySet()
                        },
                        content = DirectChatSelectionCloseIcon(colors)
                    )

                    // The count comes from a Set, so each id is counted once; three picked
                    // messages read "3 selected".
                    Text(
                        text = "${selectedIds.value.size} selected",
                        color = colors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )

                    // Filtering messages, rather than mapping selectedIds, keeps the chat's own
                    // message order and drops any selected id that no longer appears in messages.
                    IconButton(
                        onClick = {
                            val toFwd = messages.filter { selectedIds.value.contains(it.id) }
                            if (toFwd.isNotEmpty()) {
                                // Both writes happen in one click handler, so the next
                                // recomposition sees the chosen list and the open flag together.
                                messagesToForward.value = toFwd
                                showForwardModal.value = true
                            } else {
                                // Reached when nothing is selected, or when every selected id is
                                // missing from messages; for example, one picked message that has
                                // since left the list gives an empty toFwd.
                                Toast.makeText(context, "No messages selected", Toast.LENGTH_SHORT).show()
                            }
                        },
                        content = DirectChatHeaderIcons.forwardIcon
                    )

                    // Only raises the confirmation flag. No message is removed here, and the
                    // selection count is not checked.
                    IconButton(
                        onClick = {
                            showBatchDeleteConfirm.value = true
                        },
                        content = DirectChatHeaderIcons.deleteIcon
                    )
                }
            } else if (isSearchMode.value) {
                // ── Search Header bar ────────────────────────────────
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 4.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The query is cleared on close, so reopening search starts with an empty
                    // field; searchMatchIndex is not changed here.
                    IconButton(
                        onClick = {
                            isSearchMode.value = false
                            searchQuery.value = ""
                        },
                        content = DirectChatSearchCloseIcon(colors)
                    )
                    
                    // Every edit resets the match pointer to 0, so a new query starts at its first
                    // match instead of keeping an index left over from the old query's results.
                    OutlinedTextField(
                        value = searchQuery.value,
                        onValueChange = {
                            searchQuery.value = it
                            searchMatchIndex.value = 0
                        },
                        modifier = Modifier.weight(1f),
                        placeholder = DirectChatSearchPlaceholder(colors),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        shape = RoundedCornerShape(20.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = colors.textPrimary,
                            unfocusedTextColor = colors.textPrimary,
                            focusedContainerColor = colors.canvas,
                            unfocusedContainerColor = colors.canvas,
                            focusedBorderColor = strangleCyan,
                            unfocusedBorderColor = colors.border
                        )
                    )

                    // The counter and arrows appear only when the caller's match list is
                    // non-empty, so an empty or unmatched query shows only the field.
                    if (searchMatches.isNotEmpty()) {
                        // Shows the clamped index counted from one: with 5 matches and
                        // clampedSearchIdx 0 the label reads "1/5". The arrows change
                        // searchMatchIndex, not this value.
                        Text(
                            text = "${clampedSearchIdx + 1}/${searchMatches.size}",
                            color = colors.textSecondary,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(horizontal = 4.dp)
                        )
                        IconButton(
                            onClick = {
                                if (searchMatchIndex.value > 0) {
                                    // The guard stops stepping back at 0, so the index never goes
                                    // negative.
                                    searchMatchIndex.value -= 1
                                }
                            },
                            content = DirectChatHeaderIcons.previousMatchIcon
                        )
                        IconButton(
                            onClick = {
                                if (searchMatchIndex.value < searchMatches.size - 1) {
                                    // The guard stops at size - 1: with 3 matches the index can
                                    // reach 2, shown as "3/3", and further taps do nothing.
                                    searchMatchIndex.value += 1
                                }
                            },
                            content = DirectChatHeaderIcons.nextMatchIcon
                        )
                    }
                }
            } else {
                // ── Regular Header ────────────────────────────────────
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 4.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Back arrow
                    IconButton(
                        onClick = onBack,
                        content = DirectChatBackIcon(colors)
                    )

                    // Avatar with Online Indicator Dot
                    Box(
                        modifier = Modifier.size(40.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Tapping the avatar calls onAvatarClick. The ring is drawn with a
                        // cyan-to-magenta gradient brush at 1.5 dp.
                        StrangleUserAvatar(
                            avatarUrl = friendAvatarUrl,
                            username = friendUsername,
                            size = 40.dp,
                            showBorder = true,
                            borderWidth = 1.5.dp,
                            borderBrush = Brush.linearGradient(listOf(strangleCyan, strangleMagenta)),
                            onClick = onAvatarClick
                        )
                        // The presence dot is declared after the avatar inside the Box, so it
                        // draws on top, pinned to the bottom-end corner.
                        if (isFriendOnline) {
                            // clip comes before background, so the green fill is circular. The
                            // border in the surface colour separates the dot from the avatar
                            // image.
                            Box(
                                modifier = Modifier
                                    .size(11.dp)
                                    .align(Alignment.BottomEnd)
                                    .clip(CircleShape)
                                    .background(whatsAppGreen)
                                    .border(1.5.dp, colors.surface, CircleShape)
                            )
                        }
                    }

                    Spacer(modifier = Modifier.width(8.dp))

                    // Friend Name and Status
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // One line with an ellipsis, so a long name is cut off. The Column's
                        // weight(1f) gives the name and status whatever width the fixed 40 dp
                        // buttons leave.
                        Text(
                            text = displayName,
                            color = colors.textPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        // The first true case wins: typing beats online, and online beats last
                        // seen. A friend who is both online and typing shows "typing....".
                        val statusText = when {
                            isFriendTyping -> "typing...."
                            isFriendOnline -> "Online"
                            // Last seen is used only when the string is neither null nor blank.
                            // Its wording comes from formatLastSeenTime; a friend who is offline
                            // with no last-seen value reads "offline".
                            !friendLastSeen.isNullOrBlank() -> "last seen ${formatLastSeenTime(friendLastSeen)}"
                            else -> "offline"
                        }
                        // A non-blank customAlias adds the username in front of the status; for
                        // example, username "user1" while online gives "@user1 • Online". Without
                        // an alias, the status text stands alone.
                        val fullStatusText = if (!customAlias.isNullOrBlank()) "@$friendUsername • $statusText" else statusText

                        // A null currentUser counts as not female, so in that case the typing text
                        // uses magenta.
                        val isMyGenderFemale = currentUser?.gender == Gender.FEMALE
                        val typingColor = if (isMyGenderFemale) strangleCyanLight else strangleMagenta

                        // The colour follows the same priority as the text: typing colour first,
                        // then green when online, otherwise secondary. The text is bold only for
                        // typing or online.
                        Text(
                            text = fullStatusText,
                            color = when {
                                isFriendTyping -> typingColor
                                isFriendOnline -> whatsAppGreen
                                else -> colors.textSecondary
                            },
                            fontSize = 10.5.sp,
                            fontWeight = if (isFriendTyping || isFriendOnline) FontWeight.Bold else FontWeight.Normal,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }

                    // Voice Call Action
                    IconButton(
                        onClick = { onStartCall(true) },
                        modifier = Modifier.size(40.dp),
                        content = DirectChatHeaderIcons.voiceCallIcon
                    )

                    // Video Call Action
                    IconButton(
                        onClick = { onStartCall(false) },
                        modifier = Modifier.size(40.dp),
                        content = DirectChatHeaderIcons.videoCallIcon
                    )

                    // Search Action
                    IconButton(
                        onClick = { isSearchMode.value = true },
                        modifier = Modifier.size(40.dp),
                        content = DirectChatSearchIcon(colors)
                    )

                    // More Action Options
                    Box {
                        // The button sits in the same Box as the DropdownMenu, so the menu is
                        // anchored to it. Tapping the button only sets showMoreMenu.
                        IconButton(
                            onClick = { showMoreMenu.value = true },
                            modifier = Modifier.size(40.dp),
                            content = DirectChatMenuIcon(colors)
                        )
                        // Dismissing the menu resets showMoreMenu. The menu content receives the
                        // same state holders, including the search, selection, mute and dialog
                        // flags, so its entries write into the caller's state just as the header
                        // does.
                        DropdownMenu(
                            expanded = showMoreMenu.value,
                            onDismissRequest = { showMoreMenu.value = false },
                            modifier = Modifier
                                .background(colors.surface)
                                .width(210.dp),
                            content = DirectChatMoreMenuContent(customAlias, context, friendUsername, onBack, colors, showMoreMenu, showContactInfoModal, renameInputText, showRenameDialog, isSearchMode, isSelectionMode, selectedIds, isChatMuted, isRetentionLoading, isRetentionUnavailable, retentionPolicy, showRetentionDialog, showRemoveFriendDialog, showBlockDialog, showClearChatDialog)
                        )
                    }
                }
            }
    }
}
