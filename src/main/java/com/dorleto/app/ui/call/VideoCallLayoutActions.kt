/*
 * Draws a call overlay: a horizontally scrolling row of tappable emoji chips above a full-width
 * row of two text buttons, each tied to a callback the caller passes in. Every tap first writes
 * the current wall-clock time into the shared lastInteraction state and only then calls its
 * callback.
 */
package com.dorleto.app.ui.call

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.RoundedCornerShape

/**
 * Holds no state of its own; lastInteraction belongs to the caller and is written here on every
 * tap.
 */
@Composable
internal fun VideoCallLayoutActions(
    onSendReaction: (String) -> Unit,
    lastInteraction: MutableLongState,
    onReport: () -> Unit,
    onBlock: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Makes one chip per QUICK_REACTIONS entry and passes that same string to
            // onSendReaction; an empty list shows no chips, but the button row still appears.
            items(QUICK_REACTIONS) { emoji ->
                Surface(
                    modifier = Modifier.clickable {
                        // Milliseconds since the epoch, set before the callback runs, so the
                        // timestamp is already updated even if onSendReaction throws.
                        lastInteraction.longValue = System.currentTimeMillis()
                        onSendReaction(emoji)
                    },
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White.copy(alpha = 0.12f),
                ) {
                    // The padding sits inside the clickable Surface, so the padded area around the
                    // emoji also takes taps.
                    Text(emoji, fontSize = 24.sp, modifier = Modifier.padding(10.dp))
                }
            }
        }

        // SpaceEvenly spreads the row's free width equally around the two buttons.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = {
                lastInteraction.longValue = System.currentTimeMillis()
                onReport()
            }) {
                Text("신고", color = Color.Red)
            }
            TextButton(onClick = {
                lastInteraction.longValue = System.currentTimeMillis()
                onBlock()
            }) {
                Text("차단", color = Color.White)
            }
        }
    }
}
