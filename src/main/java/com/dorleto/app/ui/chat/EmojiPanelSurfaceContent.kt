/*
 * Wraps the direct-chat emoji panel in a full-width surface, forwarding the send callback, user
 * identifiers, reply target and picker flag unchanged.
 */
package com.dorleto.app.ui.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorleto.app.data.model.ChatMessage
import com.dorleto.app.data.model.MediaType
import com.dorleto.app.ui.theme.StrangleColors

internal class EmojiPanelSurfaceContent(
    private val colors: StrangleColors,
    private val onSendMessage: (String, String?, MediaType?, String?, Long?, Boolean, String?, String?, String?) -> Unit,
    private val currentUserId: String,
    private val friendUsername: String,
    private val replyToMessage: MutableState<ChatMessage?>,
    private val showEmojiPicker: MutableState<Boolean>
) {
    /**
     * Operator extension on AnimatedVisibilityScope, callable as content() inside an
     * AnimatedVisibility block; colour and 4 dp elevation match the attachment row.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = colors.surface,
            tonalElevation = 4.dp
        ) {
            // A new panel object is built on each recomposition and invoked at once by the
            // trailing parentheses; MutableState objects pass by reference, so the panel shares
            // the caller's state.
            DirectChatEmojiPanel(
                colors = colors,
                onSendMessage = onSendMessage,
                currentUserId = currentUserId,
                friendUsername = friendUsername,
                replyToMessage = replyToMessage,
                showEmojiPicker = showEmojiPicker
            )()
        }
    }
}
