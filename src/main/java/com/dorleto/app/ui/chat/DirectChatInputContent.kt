/*
 * Renders the chat composer bar: an optional edit banner, emoji and attachment toggles, a native
 * text field, and a send button. All state comes in as constructor values, and every change goes
 * back out through setter callbacks. Typed text flows from the view's TextWatcher to setTextInput.
 * The caller then supplies a new textInput, which the AndroidView update block copies into the
 * field only when it differs. Send either edits the message being edited or sends a new one with
 * reply metadata, then clears the text, the emoji picker and the attachment sheet.
 */
package com.dorleto.app.ui.chat

import android.text.Editable
import android.text.TextWatcher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.dorleto.app.data.model.ChatMessage
import com.dorleto.app.data.model.MediaType
import com.dorleto.app.ui.theme.StrangleColors
import com.dorleto.app.ui.theme.StrangleCyan
import com.dorleto.app.ui.theme.StrangleMagenta

/**
 * Each instance is a snapshot of the composer's inputs. Because every property is a val, showing a
 * changed value needs a new instance built with it.
 */
class DirectChatInputContent(
    private val editingMessage: ChatMessage?,
    private val textInput: String,
    private val replyToMessage: ChatMessage?,
    private val currentUserId: String,
    private val friendUsername: String,
    private val onEditMessage: (String, String) -> Unit,
    private val onSendMessage: (String, String?, MediaType?, String?, Long?, Boolean, String?, String?, String?) -> Unit,
    private val showEmojiPicker: Boolean,
    private val showAttachmentSheet: Boolean,
    private val setEditingMessage: (ChatMessage?) -> Unit,
    private val setTextInput: (String) -> Unit,
    private val setShowEmojiPicker: (Boolean) -> Unit,
    private val setShowAttachmentSheet: (Boolean) -> Unit,
    private val setReplyToMessage: (ChatMessage?) -> Unit,
    private val setPendingMediaList: (List<PendingMediaItem>) -> Unit,
    private val setIsPendingViewOnce: (Boolean) -> Unit,
    private val setActivePendingIndex: (Int) -> Unit,
    private val colors: StrangleColors
) {
/**
 * Declared as operator invoke so an instance can be called like a composable function. It reads
 * only the constructor values, so each call draws exactly the state it was built with.
 */
@Composable
operator fun invoke() {
                // Edit mode is derived only from whether a message is being edited. It switches on
                // the banner, routes send to onEditMessage, and swaps the send icon for a check
                // mark.
                val isEditing = editingMessage != null
                // Stacks the gradient line, the edit banner when present, and the input row from
                // top to bottom.
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Gradient top border line
                    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(
                        Brush.horizontalGradient(listOf(
                            StrangleCyan.copy(alpha = 0.4f),
                            StrangleMagenta.copy(alpha = 0.4f)
                        ))
                    ))
                    // Edit mode banner
                    if (isEditing) {
                        // Appears only in edit mode. Its close button clears both the editing
                        // message and the text, so cancelling does not leave the old content in
                        // the field.
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .background(StrangleCyan.copy(alpha = 0.1f))
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                Icons.Default.Edit, null,
                                modifier = Modifier.size(16.dp),
                                tint = StrangleCyan
                            )
                            Spacer(Modifier.width(6.dp))
                            // Weight 1f lets the label take the spare width, pushing the close
                            // button to the far end of the banner.
                            Text(
                                "Editing message",
                                color = StrangleCyan,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier.weight(1f)
                            )
                            // Cancel edit
                            IconButton(
                                onClick = { setEditingMessage(null); setTextInput("") },
                                modifier = Modifier.size(24.dp)
                            ) {
                                Icon(
                                    Icons.Default.Close, null,
                                    tint = colors.muted,
                                    modifier = Modifier.size(14.dp)
                                )
                            }
                        }
                    }
                    // navigationBarsPadding keeps the input row above the system navigation bar.
                    Row(
                        modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 8.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Emoji button
                        IconButton(
                            onClick = {
                                setShowEmojiPicker(!showEmojiPicker)
                                setShowAttachmentSheet(false)
                            },
                            modifier = Modifier.size(38.dp)
                        ) {
                            // While the picker is open, the button shows a keyboard icon and
                            // label, signalling that another tap switches back to typing. Its
                            // onClick flips the picker and always closes the attachment sheet, so
                            // these two buttons never leave both panels open.
                            Icon(
                                if (showEmojiPicker) Icons.Default.Keyboard else Icons.Default.EmojiEmotions,
                                contentDescription = if (showEmojiPicker) "Keyboard" else "Emoji",
                                tint = if (showEmojiPicker) StrangleCyan else colors.muted,
                                modifier = Modifier.size(26.dp)
                            )
                        }
                        // Attach button
                        IconButton(
                            onClick = {
                                setShowAttachmentSheet(!showAttachmentSheet)
                                setShowEmojiPicker(false)
                            },
                            modifier = Modifier.size(38.dp)
                        ) {
                            // The tint marks the sheet as open. Its onClick, mirroring the emoji
                            // button, flips the sheet and closes the picker.
                            Icon(
                                Icons.Default.AttachFile,
                                contentDescription = "Attachments",
                                tint = if (showAttachmentSheet) StrangleCyan else colors.muted,
                                modifier = Modifier.size(26.dp)
                            )
                        }
                        // Text field via AndroidView → RichContentEditText, which also
                        // receives GIF / sticker commits from the keyboard.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = 4.dp)
                                .clip(RoundedCornerShape(24.dp))
                                .background(colors.card)
                                .border(
                                    1.dp,
                                    if (colors.isDark) StrangleCyan.copy(alpha = 0.45f) else colors.border,
                                    RoundedCornerShape(24.dp)
                                )
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            // The factory runs once, when the view is created. The update block
                            // runs on later recompositions, which keeps the native EditText and
                            // the hoisted textInput aligned in both directions.
                            AndroidView(
                                factory = { ctx ->
                                    RichContentEditText(ctx).apply {
                                        // Transparent bg — use Box decoration above
                                        setBackgroundColor(android.graphics.Color.TRANSPARENT)
                                        // Set only once at creation, so a theme change later does
                                        // not recolour the hint.
                                        hint = "Type a message"
                                        // Alpha 160 of 255 makes the hint partly transparent. The
                                        // colour differs between dark and light themes.
                                        setHintTextColor(
                                            if (colors.isDark)
                                                android.graphics.Color.argb(160, 148, 163, 184)
                                            else
                                                android.graphics.Color.argb(160, 100, 116, 139)
                                        )
                                        // Initial text colour. The update block applies the same
                                        // choice again so that a theme switch takes effect.
                                        setTextColor(
                                            if (colors.isDark) android.graphics.Color.WHITE
                                            else android.graphics.Color.parseColor("#0F172A")
                                        )
                                        // The Kotlin textSize setter calls setTextSize(float),
                                        // which treats 15 as scaled pixels.
                                        textSize = 15f
                                        // The field grows to at most four lines and scrolls its
                                        // content beyond that.
                                        maxLines = 4
                                        // Only afterTextChanged does work: it reports the whole
                                        // text after every edit, whether typed, pasted or set by
                                        // the update block.
                                        addTextChangedListener(object : TextWatcher {
                                            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                                            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                                            override fun afterTextChanged(s: Editable?) {
                                                // A null Editable is reported as an empty string, so
                                                // textInput never becomes null.
                                                setTextInput(s?.toString() ?: "")
                                            }
                                        })
                                        // ── GIF / sticker commit receiver ──────────
                                        setOnCommitContentListener { uri, _ ->
                                            setPendingMediaList(
                                                listOf(
                                                    PendingMediaItem(
                                                        uri      = uri,
                                                        mediaType = com.dorleto.app.data.model.MediaType.GIF,
                                                        name     = "Keyboard GIF"
                                                    )
                                                )
                                            )
                                            // The commit listener replaces any pending media with
                                            // a single GIF item, so index 0 always points at that
                                            // item.
                                            setActivePendingIndex(0)
                                            // Content committed from the keyboard always starts as
                                            // a normal item, not a view-once one.
                                            setIsPendingViewOnce(false)
                                            true
                                        }
                                    }
                                },
                                update = { editText ->
                                    // Only push a text update if state changed externally
                                    // (e.g. cleared after sending) to avoid cursor jumps.
                                    if (editText.text.toString() != textInput) {
                                        // setText fires the TextWatcher, which writes the same
                                        // value back. The next update then sees equal strings, so
                                        // this does not loop. The guard also keeps typing from
                                        // resetting the field on every recomposition. The state
                                        // the watcher's handler reads is not observed here: else
                                        // typing would rerun this update, with its old text.
                                        Snapshot.withoutReadObservation { editText.setText(textInput) }
                                        // Puts the cursor after the last character once the text
                                        // is replaced. For example, after a send clears textInput
                                        // to "", the selection lands at 0.
                                        editText.setSelection(textInput.length)
                                    }
                                    // Keep text colour in sync with theme
                                    editText.setTextColor(
                                        if (colors.isDark) android.graphics.Color.WHITE
                                        else android.graphics.Color.parseColor("#0F172A")
                                    )
                                },
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                        Spacer(Modifier.width(6.dp))
                        // Send button - gradient
                        val hasText = textInput.trim().isNotEmpty()
                        // Enabled only when the trimmed text is non-empty. For example, "   "
                        // disables it, and " hi " sends "hi". onClick checks the trimmed text
                        // again before acting. The same hasText flag turns on the glow, the
                        // gradient fill and the white icon.
                        IconButton(
                            onClick = {
                                if (textInput.trim().isNotEmpty()) {
                                    // In edit mode the reply state is left alone; only the edited
                                    // text is submitted.
                                    if (isEditing) {
                                        // The !! cannot fail here, because editingMessage is a val
                                        // and isEditing was computed from it being non-null. The
                                        // trimmed text replaces the message identified by its id.
                                        onEditMessage(editingMessage!!.id, textInput.trim())
                                        setEditingMessage(null)
                                    } else {
                                        // Plain text message: the trimmed text goes first, the
                                        // four nullable slots after it are null and the Boolean is
                                        // false. The last three arguments carry the reply's id, an
                                        // author label and its content. When replyToMessage is
                                        // null, all three are null.
                                        onSendMessage(
                                            textInput.trim(), null, null, null, null, false,
                                            replyToMessage?.id,
                                            replyToMessage?.let { if (it.senderId == currentUserId) "You" else friendUsername },
                                            replyToMessage?.content
                                        )
                                        // Clears the reply target, so the next message is not sent
                                        // as a reply as well.
                                        setReplyToMessage(null)
                                    }
                                    // Once setTextInput("") reaches the caller, the next render
                                    // finds the EditText still holding the sent text. The update
                                    // block then clears the field.
                                    setTextInput("")
                                    // Sending closes both panels, so the bar returns to its plain
                                    // state whichever one was open.
                                    setShowEmojiPicker(false)
                                    setShowAttachmentSheet(false)
                                }
                            },
                            modifier = Modifier.size(44.dp)
                                .shadow(
                                    elevation = if (hasText) 6.dp else 0.dp,
                                    shape = CircleShape,
                                    spotColor = if (hasText) StrangleCyan else Color.Transparent
                                )
                                .clip(CircleShape)
                                .background(
                                    if (hasText) Brush.linearGradient(listOf(StrangleCyan, StrangleMagenta))
                                    else Brush.linearGradient(listOf(colors.card, colors.border))
                                ),
                            enabled = hasText
                        ) {
                            // A check mark replaces the send icon while editing. It follows the
                            // same greyed-out colour rule when there is no text.
                            if (isEditing) {
                                Text(
                                    "✓",
                                    color = if (hasText) Color.White else colors.muted,
                                    fontSize = 14.sp
                                )
                            } else {
                                // The auto-mirrored icon points the other way in right-to-left
                                // layouts.
                                Icon(
                                    Icons.AutoMirrored.Filled.Send,
                                    "Send",
                                    tint = if (hasText) Color.White else colors.muted,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                        }
                    }
                }
            }
}
