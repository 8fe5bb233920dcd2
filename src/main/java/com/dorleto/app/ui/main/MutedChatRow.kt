/*
 * Draws one muted chat as a row of avatar, name and an Unmute button. The button writes the
 * unmuted setting for targetId through the given prefs. The row does not hide itself; it stays
 * until the list holding it stops including it.
 */
package com.dorleto.app.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorleto.app.core.util.ChatPreferencesHelper
import com.dorleto.app.core.util.StrangleUserAvatar
import com.dorleto.app.data.model.UserProfile
import com.dorleto.app.ui.theme.StrangleColors

/**
 * Row for a muted chat with a button that clears the mute. friend may be null; the name
 * still shows.
 */
@Composable
internal fun MutedChatRow(
    friend: UserProfile?,
    displayName: String,
    colors: StrangleColors,
    prefs: com.dorleto.app.core.util.ChatPreferencesHelper,
    targetId: String
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // With a null friend the avatar url is null, and the avatar is built from displayName
        // rather than a username.
        StrangleUserAvatar(avatarUrl = friend?.avatarUrl, displayName = displayName, size = 36.dp)
        Spacer(Modifier.width(10.dp))
        // Weight 1 and single-line ellipsis keep a long name from pushing the button off the row.
        Text(
            text = displayName,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Keyed by targetId, not the profile, so unmuting works even when friend is null.
        TextButton(onClick = { prefs.setChatMuted(targetId, false) }) {
            // Uses the theme accent so the action stands apart from the name.
            Text("Unmute", color = colors.accent, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
        }
    }
}
