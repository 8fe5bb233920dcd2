/*
 * Builds the menu for one ChatMessage as a column: a row of six emoji reaction buttons, a gradient
 * divider, then a list of action rows. It keeps no state of its own. Each action writes into
 * MutableState holders passed in by the caller (reply target, edit target and input text, forward
 * list and modal flag, selection mode and ids, pending delete) or calls a callback with the
 * message id, then sets contextMenuMessage to null. Which rows appear depends on isDeleted,
 * isMine, isViewOnce, mediaUrl, content and isSaved. ContextMenuItem draws each action row.
 */
package com.dorleto.app.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkRemove
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorleto.app.data.model.ChatMessage
import com.dorleto.app.ui.theme.StrangleColors
import com.dorleto.app.ui.theme.StrangleCyan
import com.dorleto.app.ui.theme.StrangleMagenta

// Context menu for a single chat message: quick emoji reactions plus per-message actions
// (reply, edit, copy, forward, keep, select, delete). Every action closes the menu afterwards.

@Composable
internal fun ChatContextMenu(
    msg: ChatMessage,
    isMine: Boolean,
    colors: StrangleColors,
    context: Context,
    onUnsaveMessage: (String) -> Unit,
    onSaveMessage: (String) -> Unit,
    onReactionAdded: (String, String) -> Unit,
    contextMenuMessage: MutableState<ChatMessage?>,
    replyToMessage: MutableState<ChatMessage?>,
    editingMessage: MutableState<ChatMessage?>,
    textInput: MutableState<String>,
    messagesToForward: MutableState<List<ChatMessage>>,
    showForwardModal: MutableState<Boolean>,
    isSelectionMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    showDeleteDialogFor: MutableState<ChatMessage?>
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── QUICK REACTIONS ROW ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.Top
        ) {
            // Six fixed emojis spaced with SpaceAround; each tap passes the message id and the
            // chosen emoji string to onReactionAdded.
            listOf("❤️", "👍", "😂", "😮", "😢", "🙏").forEach { emoji ->
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .clickable {
                            // The reaction callback runs before the menu state is cleared, inside
                            // the same click handler.
                            onReactionAdded(msg.id, emoji)
                            contextMenuMessage.value = null
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(emoji, fontSize = 22.sp)
                }
            }
        }
        
        // divider
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Brush.horizontalGradient(listOf(StrangleCyan.copy(alpha=0.5f), StrangleMagenta.copy(alpha=0.5f)))))
        // Adds a 4 dp gap between the gradient divider above and the first action row.
        Spacer(modifier = Modifier.height(4.dp))

        // ── OPTIONS LIST ──
        if (!msg.isDeleted) {
            // Everything up to Select is shown only for messages that are not deleted, so a
            // deleted message offers just Select and Delete.
            ContextMenuItem(Icons.AutoMirrored.Filled.Reply, "Reply", StrangleCyan) {
                replyToMessage.value = msg; contextMenuMessage.value = null
            }
            // Edit needs all three conditions: the message is the user's own, it is not view-once,
            // and mediaUrl is null or empty, so only text messages qualify.
            if (isMine && !msg.isViewOnce) {
                if (msg.mediaUrl.isNullOrEmpty()) {
                    ContextMenuItem(Icons.Filled.Edit, "Edit", StrangleCyan) {
                        // textInput is seeded with the message's current content at the same
                        // moment editingMessage is set, so the edit starts from the existing text.
                        editingMessage.value = msg; textInput.value = msg.content; contextMenuMessage.value = null
                    }
                }
            }
            // Copy is hidden when content is an empty string, since the clipboard would receive
            // nothing.
            if (msg.content.isNotEmpty()) {
                ContextMenuItem(Icons.Filled.ContentCopy, "Copy", colors.textPrimary) {
                    // The clipboard service is looked up from the given Context on each tap. Only
                    // plain text is copied, under the clip label "message", and a short "Copied"
                    // toast follows.
                    val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cb.setPrimaryClip(ClipData.newPlainText("message", msg.content))
                    Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
                    contextMenuMessage.value = null
                }
            }
            ContextMenuItem(Icons.Filled.Share, "Forward", StrangleCyan) {
                // Forwarding from here always starts with a one-element list holding just this
                // message. The list is set before the modal flag is raised.
                messagesToForward.value = listOf(msg); showForwardModal.value = true; contextMenuMessage.value = null
            }
            // isSaved is compared with true, so a null value counts as not saved and shows "Keep
            // in Chat".
            if (msg.isSaved == true) {
                ContextMenuItem(Icons.Filled.BookmarkRemove, "Remove from Kept", StrangleMagenta) {
                    onUnsaveMessage(msg.id); contextMenuMessage.value = null
                }
            } else {
                ContextMenuItem(Icons.Filled.Bookmark, "Keep in Chat", StrangleCyan) {
                    onSaveMessage(msg.id); contextMenuMessage.value = null
                }
            }
        }
        ContextMenuItem(Icons.Filled.CheckBox, "Select", StrangleMagenta) {
            // Entering selection mode replaces any earlier selection with a set holding only this
            // message's id.
            isSelectionMode.value = true; selectedIds.value = setOf(msg.id); contextMenuMessage.value = null
        }
        ContextMenuItem(Icons.Filled.Delete, "Delete", Color(0xFFEF4444)) {
            // Delete removes nothing here. It only stores the message in showDeleteDialogFor, so
            // the actual deletion is left to whatever reads that state.
            showDeleteDialogFor.value = msg; contextMenuMessage.value = null
        }
    }
}

/**
 * Draws one full-width tappable action row. clip comes before clickable, so the ripple stays
 * inside the 8 dp rounded corners. padding comes after clickable, so the padded area is part of
 * the touch target.
 */
@Composable
private fun ContextMenuItem(icon: ImageVector, label: String, iconTint: Color, onClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(8.dp))
        .clickable(onClick = onClick)
        .background(Color.Transparent)
        .padding(vertical = 12.dp, horizontal = 8.dp)
    ) {
        // contentDescription is null, so accessibility services rely on the label text alone.
        Icon(icon, null, tint = iconTint, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(10.dp))
        // The label is always white, whatever the theme colors are; only the icon tint changes per
        // action.
        Text(label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}
