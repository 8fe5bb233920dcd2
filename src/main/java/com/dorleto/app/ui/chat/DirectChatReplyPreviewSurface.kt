/*
 * Renders a dismissible strip previewing the message held in a shared, caller-owned reply state,
 * and draws nothing while that state is null. The strip shows a colored bar, a sender label and a
 * one-line summary of the message, followed by a close button. Pressing the button writes null
 * back into the same state, which removes the strip on the next recomposition. Content is an
 * extension on AnimatedVisibilityScope, so it can only be called from inside an AnimatedVisibility
 * content block.
 */
package com.dorleto.app.ui.chat

import androidx.compose.animation.AnimatedVisibilityScope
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorleto.app.data.model.ChatMessage
import com.dorleto.app.data.model.Gender
import com.dorleto.app.data.model.MediaType
import com.dorleto.app.data.model.UserProfile
import com.dorleto.app.ui.theme.StrangleColors
import com.dorleto.app.ui.theme.StrangleCyan

/**
 * Keeps the reply state together with the current user's id, profile and the friend's name, which
 * are used to label and color the preview; this class both reads and clears the state.
 */
internal class DirectChatReplyPreviewSurface(
    private val replyToMessage: MutableState<ChatMessage?>,
    private val colors: StrangleColors,
    private val currentUserId: String,
    private val currentUser: UserProfile?,
    private val friendUsername: String,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Reading the value once means the null check and every later field use the same message,
        // and reading it here subscribes this composable to changes.
        val rMsg = replyToMessage.value
        if (rMsg != null) {
            Surface(
                color = colors.surface,
                shadowElevation = 2.dp
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // For example, if the current user is FEMALE, their own reply gets the fixed
                    // color literal and the friend's reply gets StrangleCyan. With a null
                    // currentUser, the first comparison is false and the second is true, so their
                    // own reply gets StrangleCyan and the friend's reply gets the literal.
                    val isReplyMine = rMsg.senderId == currentUserId
                    // The other participant is assumed to have the opposite gender of the current user
                    val replyAccentColor = if (if (isReplyMine) currentUser?.gender == Gender.FEMALE else currentUser?.gender != Gender.FEMALE) Color(0xFFDB2777) else StrangleCyan
                    Box(
                        modifier = Modifier
                            .width(3.5.dp)
                            .height(38.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(replyAccentColor)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // weight(1f) gives the text the width left after the bar, spacer and button,
                    // so long text is cut off with an ellipsis instead of pushing the button out
                    // of the row.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = if (rMsg.senderId == currentUserId) "You" else friendUsername,
                            color = replyAccentColor,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = when {
                                rMsg.isDeleted -> "This message was deleted"
                                rMsg.isViewOnce -> "View once photo"
                                rMsg.content.isEmpty() -> if (rMsg.mediaType == MediaType.DOCUMENT) "📄 Document" else "📷 Media"
                                else -> rMsg.content
                            },
                            color = colors.textSecondary,
                            fontSize = 12.sp,
                            fontStyle = if (rMsg.isDeleted) FontStyle.Italic else FontStyle.Normal,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    IconButton(
                        onClick = { replyToMessage.value = null },
                        modifier = Modifier.size(28.dp)
                    ) {
                        DirectChatReplyCloseIcon(colors)
                    }
                }
            }
        }
    }
}
