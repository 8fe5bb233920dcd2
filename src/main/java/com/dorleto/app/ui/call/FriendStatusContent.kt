/*
 * Draws a rounded pill badge for a friendship state: the background gradient, the icon and the
 * label are each picked by the same two flags. The order is the same in all three places: isFriend
 * wins over hasFollowed, and when neither is set the badge becomes an add-friend prompt. Because
 * of that order, when both flags are true the badge shows the friend state, never pending.
 */
package com.dorleto.app.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorleto.app.ui.theme.strangleBrandGradient
import com.dorleto.app.ui.theme.strangleCream
import com.dorleto.app.ui.theme.strangleCyan
import com.dorleto.app.ui.theme.stranglePurple

@Composable
internal fun FriendStatusContent(
    isFriend: Boolean,
    hasFollowed: Boolean,
) {
    // This when block must keep the same branch order as the icon and text choices below. If it
    // changes, the badge could pair a green background with a pending label.
    val bg = when {
        // Friend state uses a fixed green two-stop gradient instead of a theme color.
        isFriend -> Brush.horizontalGradient(
            colors = listOf(
                Color(0xFF059669),
                Color(0xFF10B981),
            ),
        )
        // Followed but not yet a friend: the theme cyan and purple, each at 0.7 alpha, so the
        // badge looks dimmer than a full-strength pair.
        hasFollowed -> Brush.horizontalGradient(
            colors = listOf(
                strangleCyan.copy(alpha = 0.7f),
                stranglePurple.copy(alpha = 0.7f),
            ),
        )
        else -> strangleBrandGradient
    }
    // Background comes before padding, so the gradient also fills the 12dp by 7dp padded area
    // around the row.
    Box(
        modifier = Modifier
            .background(brush = bg, shape = RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // contentDescription is null, so the icon is decorative and the text label carries the
            // meaning.
            Icon(
                imageVector = when {
                    isFriend -> Icons.Default.Check
                    hasFollowed -> Icons.Default.HourglassTop
                    else -> Icons.Default.PersonAdd
                },
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = strangleCream,
            )
            Text(
                text = when {
                    isFriend -> "Friends"
                    hasFollowed -> "Pending"
                    else -> "+ Add Friend"
                },
                color = strangleCream,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
