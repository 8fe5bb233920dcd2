/*
 * Shows the caption bar under queued media: a caption field, a view-once toggle shown only when
 * the current item is an image, and a send button that uploads the whole queue. All state sits in
 * the MutableState holders passed in and shared with the caller, so changes made here show up in
 * the caller's composition. Sending first snapshots the queue, caption, reply target and view-once
 * flag, then empties the queue. It uploads the items one after another and calls onSendMessage
 * once for each upload that succeeds. Last, it resets the shared caption, flag, reply and index.
 */
package com.dorleto.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorleto.app.data.model.MediaType
import com.dorleto.app.data.repository.ChatRepository
import com.dorleto.app.ui.theme.StrangleCyan
import com.dorleto.app.ui.theme.StrangleCyanGlow
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own; invoke() reads and writes only the holders given here, so the caller
 * decides how long each value lives.
 */
internal class PendingMediaCaptionRow(
    private val currentItem: PendingMediaItem,
    private val context: Context,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val chatRepository: ChatRepository,
    private val onSendMessage: (String, String?, MediaType?, String?, Long?, Boolean, String?, String?, String?) -> Unit,
    private val currentUserId: String,
    private val friendUsername: String,
    private val captionText: androidx.compose.runtime.MutableState<String>,
    private val isUploadingMedia: androidx.compose.runtime.MutableState<Boolean>,
    private val isPendingViewOnce: androidx.compose.runtime.MutableState<Boolean>,
    private val pendingMediaList: androidx.compose.runtime.MutableState<List<PendingMediaItem>>,
    private val replyToMessage: androidx.compose.runtime.MutableState<com.dorleto.app.data.model.ChatMessage?>,
    private val activePendingIndex: androidx.compose.runtime.MutableIntState
) {
    /**
     * As an invoke operator, an instance is drawn by calling it like a function, e.g.
     * captionRow().
     */
    @Composable
    operator fun invoke() {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight gives the field whatever width is left after the fixed 40dp toggle
                // and 44dp send button. The field is disabled during an upload, and the send step
                // has already captured the caption by then.
                OutlinedTextField(
                    value = captionText.value,
                    onValueChange = { captionText.value = it },
                    modifier = Modifier.weight(1f),
                    enabled = !isUploadingMedia.value,
                    placeholder = { Text("Add a caption...") },
                    maxLines = 3,
                    shape = RoundedCornerShape(24.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = Color(0xFF1F2937),
                        unfocusedContainerColor = Color(0xFF1F2937),
                        focusedBorderColor = Color(0xFF374151),
                        unfocusedBorderColor = Color(0xFF374151)
                    )
                )
                // The toggle shows only for an image, but the flag it sets applies to every queued
                // item when sending. A queue of an image and a video both go out as view-once if
                // the flag is on.
                if (currentItem.mediaType == MediaType.IMAGE) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(
                                if (isPendingViewOnce.value) StrangleCyan
                                else Color(0xFF374151)
                            )
                            .clickable(enabled = !isUploadingMedia.value) {
                                // The flag is flipped before the toast reads it, so the message
                                // describes the new setting.
                                isPendingViewOnce.value = !isPendingViewOnce.value
                                Toast.makeText(
                                    context,
                                    if (isPendingViewOnce.value) "Photo set to view once" else "View once disabled",
                                    Toast.LENGTH_SHORT
                                ).show()
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // Text colour inverts to black while the toggle is active so it stays
                        // visible on the cyan background.
                        Text(
                            text = "\u2460",
                            fontSize = 19.sp,
                            fontWeight = FontWeight.Bold,
                            color = if (isPendingViewOnce.value) Color.Black else Color.White
                        )
                    }
                }
                Spacer(modifier = Modifier.width(8.dp))
                IconButton(
                    onClick = {
                        if (!isUploadingMedia.value) {
                            coroutineScope.launch {
                                val itemsToSend = pendingMediaList.value.toList()
                                isUploadingMedia.value = true
                                pendingMediaList.value = emptyList()
                                // Reply target, caption and global flag are read once, so every
                                // item in the batch gets the same caption and reply fields.
                                val repliedTo = replyToMessage.value
                                val caption = captionText.value
                                val globalViewOnce = isPendingViewOnce.value
                                for (item in itemsToSend) {
                                    // An item is view-once if it was marked on its own or the
                                    // global toggle is on.
                                    val viewOnce = item.isViewOnce || globalViewOnce
                                    // Each queued item must carry a non-null mediaType here. A
                                    // failed upload only shows a toast and the loop goes on: with
                                    // three items where the second fails, the result is two sends
                                    // and one toast. The reply sender label is "You" when the
                                    // replied message came from currentUserId, otherwise
                                    // friendUsername, and the Long argument is always null.
                                    chatRepository.uploadMedia(context, item.uri, item.mediaType!!)
                                        .onSuccess { mediaUrl ->
                                            onSendMessage(caption, mediaUrl, item.mediaType, item.name, null, viewOnce, repliedTo?.id, repliedTo?.let { if (it.senderId == currentUserId) "You" else friendUsername }, repliedTo?.content)
                                        }
                                        .onFailure {
                                            Toast.makeText(context, "Failed to upload media", Toast.LENGTH_SHORT).show()
                                        }
                                }
                                // Reset runs once, after every item has been tried, whether or not
                                // any upload succeeded.
                                isUploadingMedia.value = false
                                captionText.value = ""
                                isPendingViewOnce.value = false
                                replyToMessage.value = null
                                activePendingIndex.intValue = 0
                            }
                        }
                    },
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(Brush.linearGradient(listOf(StrangleCyanGlow, Color(0xFF0284C7)))),
                    enabled = !isUploadingMedia.value
                ) {
                    // The white icon sits on the cyan-to-blue gradient that is drawn into the
                    // button's circular clip.
                    Icon(
                        imageVector = Icons.Default.Send,
                        contentDescription = "Send",
                        tint = Color.White
                    )
                }
            }
    }

}
