/*
 * Uploads the pending media items in list order and sends one chat message for each successful
 * upload through onSendMessage, then clears the composer state. The isUploadingMedia flag covers
 * the whole run. A failed upload only shows a toast and the loop goes on. An exception thrown out
 * of the loop skips the reset, so the pending items stay.
 */
package com.dorleto.app.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dorleto.app.data.model.ChatMessage
import com.dorleto.app.data.model.MediaType
import com.dorleto.app.data.repository.ChatRepository
import kotlinx.coroutines.CancellationException
import java.io.File
import java.io.FileOutputStream

suspend fun sendPendingMedia(
    context: Context,
    chatRepository: ChatRepository,
    onSendMessage: (String, String?, MediaType?, String?, Long?, Boolean, String?, String?, String?) -> Unit,
    isUploadingMedia: MutableState<Boolean>,
    pendingMediaList: MutableState<List<PendingMediaItem>>,
    replyToMessage: MutableState<ChatMessage?>,
    captionText: MutableState<String>,
    isPendingViewOnce: MutableState<Boolean>,
    currentUserId: String,
    friendUsername: String,
    activePendingIndex: MutableIntState
) {
    // Set before any work, so the add-more tile is disabled during the upload.
    isUploadingMedia.value = true
    // Snapshot of the list, so changes to the state during the suspending uploads don't affect
    // this loop.
    val itemsToUpload = pendingMediaList.value
    try {
        itemsToUpload.forEachIndexed { index, item ->
            val bmp = item.bitmap
            // Camera captures come as bitmaps and are written to a JPEG in the cache, named with
            // the time and index so items in the same millisecond don't collide.
            val uploadUri = if (bmp != null) {
                // Save bitmap to a temp file so it can be uploaded
                val tempFile = File(context.cacheDir, "cam_${System.currentTimeMillis()}_$index.jpg")
                FileOutputStream(tempFile).use { out ->
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)
                }
                Uri.fromFile(tempFile)
            } else {
                item.uri
            }

            // Items without a bitmap or uri are skipped
            if (uploadUri != null) {
                val result = chatRepository.uploadFile(uploadUri)
                // The temp file of a camera bitmap is only needed for the upload.
                if (bmp != null) uploadUri.path?.let { File(it).delete() }
                // Reading the caption and reply state here, after the upload, picks up edits made
                // while it ran.
                if (result.isSuccess) {
                    val uploadResponse = result.getOrThrow()
                    val resolvedUrl = chatRepository.resolveMediaUrl(uploadResponse.fileUrl)
                    val replyTo = replyToMessage.value
                    // Only the first item carries the caption
                    val textContent = if (index == 0) captionText.value.trim() else ""
                    val actualFileName = uploadResponse.fileName ?: item.name
                    val actualFileSize = uploadResponse.fileSize
                    // Like the caption, view-once applies only to the item at list position 0.
                    val viewOnce = if (index == 0) isPendingViewOnce.value else false
                    // The reply fields go on every message, with the quoted author shown as "You"
                    // when the current user sent it.
                    onSendMessage(
                        textContent,
                        resolvedUrl,
                        item.mediaType,
                        actualFileName,
                        actualFileSize,
                        viewOnce,
                        replyTo?.id,
                        replyTo?.let { if (it.senderId == currentUserId) "You" else friendUsername },
                        replyTo?.content
                    )
                } else {
                    Toast.makeText(context, "Upload failed: ${result.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Reset state
        replyToMessage.value = null
        // Reached even when some uploads failed, so failed items are dropped rather than kept for
        // retry.
        pendingMediaList.value = emptyList()
        activePendingIndex.intValue = 0
        isPendingViewOnce.value = false
        captionText.value = ""
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing an error toast. The
        // finally block still clears the flag.
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on success, error and cancellation, so the tile is always enabled again.
        isUploadingMedia.value = false
    }

}
