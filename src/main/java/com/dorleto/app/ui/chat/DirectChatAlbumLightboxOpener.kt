/*
 * Records an album preview request by writing the tapped URL, the whole album, the starting cell
 * index and the message id into Compose states, the same states the single-item opener writes, so
 * the lightbox reads one shape for both.
 */
package com.dorleto.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dorleto.app.data.model.ChatMessage

/** Opens lightbox preview for an album (multiple messages). */
internal class DirectChatAlbumLightboxOpener(
    private val lightboxMediaUrl: MutableState<String?>,
    private val lightboxAlbumMessages: MutableState<List<ChatMessage>?>,
    private val lightboxCurrentIndex: MutableIntState,
    private val activePreviewMessageId: MutableState<String?>,
) : (String, List<ChatMessage>, Int, String) -> Unit {
    override fun invoke(url: String, albumList: List<ChatMessage>, cellIdx: Int, msgId: String) {
        lightboxMediaUrl.value = url
        lightboxAlbumMessages.value = albumList
        lightboxCurrentIndex.intValue = cellIdx
        activePreviewMessageId.value = msgId
    }
}
