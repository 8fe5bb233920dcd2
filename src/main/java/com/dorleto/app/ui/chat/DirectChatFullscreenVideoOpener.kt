/*
 * Starts fullscreen video playback by storing the URL and marking the bound message as the active
 * preview, so other code can tell which bubble owns the player.
 */
package com.dorleto.app.ui.chat

import androidx.compose.runtime.MutableState
import com.dorleto.app.data.model.ChatMessage

internal class DirectChatFullscreenVideoOpener(
    private val msg: ChatMessage,
    private val fullscreenVideoUrl: MutableState<String?>,
    private val activePreviewMessageId: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(url: String) {
        fullscreenVideoUrl.value = url
        activePreviewMessageId.value = msg.id
    }
}
