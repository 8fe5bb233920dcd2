/*
 * Shows a small picker with eight fixed emoji tiles and one button that sends a preset GIF, and
 * each tap goes through the injected send callback. Both send paths build reply fields from the
 * shared replyToMessage state. They then clear that state and set showEmojiPicker to false, so the
 * caller that owns these MutableState objects sees the reply draft dropped and the picker closed
 * after every send. Drawing happens by calling the instance like a function.
 */
package com.dorleto.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorleto.app.data.model.ChatMessage
import com.dorleto.app.data.model.MediaType
import com.dorleto.app.ui.theme.StrangleColors
import com.dorleto.app.ui.theme.StrangleCyan

/**
 * Keeps no state of its own: it only reads and writes the two state holders passed in by the
 * caller, and it sends through the nine-argument callback.
 */
internal class DirectChatEmojiPanel(
    private val colors: StrangleColors,
    private val onSendMessage: (String, String?, MediaType?, String?, Long?, Boolean, String?, String?, String?) -> Unit,
    private val currentUserId: String,
    private val friendUsername: String,
    private val replyToMessage: androidx.compose.runtime.MutableState<ChatMessage?>,
    private val showEmojiPicker: androidx.compose.runtime.MutableState<Boolean>
) {
    /**
     * Being an operator, invoke lets the owner write panel() inside its own composable content.
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(8.dp)) {
            Text(
                "Quick Emojis & GIFs", 
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                color = colors.textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The list is rebuilt on each recomposition. With SpaceBetween, its eight 42dp
                // tiles spread across the full row width.
                val emojis = listOf("😍", "❤️", "😂", "🔥", "👍", "😮", "👏", "🎉")
                emojis.forEach { emoji ->
                    Box(
                        modifier = Modifier.size(42.dp).clip(RoundedCornerShape(8.dp)).clickable {
                            // The reply label is "You" when the quoted message's senderId equals
                            // currentUserId, otherwise friendUsername. With no reply pending, the
                            // last three arguments are all null. The emoji goes as text, with the
                            // media arguments null and the Boolean false.
                            onSendMessage(emoji, null, null, null, null, false, replyToMessage.value?.id, replyToMessage.value?.let { if (it.senderId == currentUserId) "You" else friendUsername }, replyToMessage.value?.content)
                            // All arguments are evaluated before this reset. If the reset moved
                            // above the call, every reply field would be sent as null.
                            replyToMessage.value = null
                            showEmojiPicker.value = false
                        },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(emoji, fontSize = 24.sp)
                    }
                }
            }
            
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.End
            ) {
                // Sends empty text with a fixed GIF link, MediaType.GIF and a fixed file name, and
                // it uses the same reply fields and cleanup as the emoji tiles.
                Button(
                    onClick = {
                        onSendMessage("", "https://media.giphy.com/media/M90mJvfWfd5mbUuULX/giphy.gif", MediaType.GIF, "grover.gif", null, false, replyToMessage.value?.id, replyToMessage.value?.let { if (it.senderId == currentUserId) "You" else friendUsername }, replyToMessage.value?.content)
                        replyToMessage.value = null
                        showEmojiPicker.value = false
                    },
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = StrangleCyan),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                ) {
                    Text("Send GIF (Grover)", color = androidx.compose.ui.graphics.Color.Black, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
