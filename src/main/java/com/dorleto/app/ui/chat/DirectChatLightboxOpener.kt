/*
 * Opens the lightbox for one media item by writing the same four states as the album opener.
 */
package com.dorleto.app.ui.chat

import androidx.compose.runtime.MutableState
import com.dorleto.app.data.model.ChatMessage

/** Opens lightbox preview for a single media URL. */
internal class DirectChatLightboxOpener(
    private val msg: ChatMessage,
    private val lightboxMediaUrl: MutableState<String?>,
    private val lightboxAlbumMessages: MutableState<List<ChatMessage>?>,
    private val lightboxCurrentIndex: androidx.compose.runtime.MutableIntState,
    private val activePreviewMessageId: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(url: String) {
        lightboxMediaUrl.value = url
        // Wrapping the message in a one-item list with index 0 lets the lightbox treat a single
        // item as an album of size one.
        lightboxAlbumMessages.value = listOf(msg)
        lightboxCurrentIndex.intValue = 0
        activePreviewMessageId.value = msg.id
    }
}
