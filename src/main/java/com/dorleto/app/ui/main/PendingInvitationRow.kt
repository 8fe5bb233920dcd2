/*
 * Renders one sent invitation as a horizontal row, with a tappable avatar circle and the
 * receiver's handle on the left and an outlined button on the right that cancels the invitation.
 * The row keeps no state of its own. Tapping a drawn avatar writes into the caller-owned
 * viewingAvatarUser state. The button launches work on the caller's scope, cancelling the
 * invitation and then refreshing the user through the repository, and reports the outcome by
 * toast.
 */
package com.dorleto.app.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dorleto.app.core.util.AvatarHelper
import com.dorleto.app.data.model.InvitationDto
import com.dorleto.app.data.repository.ChatRepository
import com.dorleto.app.ui.theme.StrangleColors
import com.dorleto.app.ui.theme.strangleMagenta
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A single row showing a sent invitation with the receiver's avatar, username,
 * a "Pending" label and an outlined status button.
 */
@Composable
internal fun PendingInvitationRow(
    dto: InvitationDto,
    colors: StrangleColors,
    scope: CoroutineScope,
    repository: ChatRepository,
    context: Context,
    viewingAvatarUser: MutableState<AvatarViewData?>,
) {
    // The outer row spaces its children apart and the left row takes weight(1f), so the left side
    // absorbs all spare width and the button stays at its natural size against the right edge.
    Row(
        modifier = Modifier
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Left: bare avatar circle + username
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clipping comes before background and clickable, so the fill, any image and the touch
            // ripple are all circular within the 40dp box.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(colors.border)
                    .clickable {
                        // The same isRealAvatar check decides what is drawn below, so a tap opens
                        // the viewer only when a picture is actually shown.
                        if (AvatarHelper.isRealAvatar(dto.receiver.avatarUrl)) {
                            // The subtitle falls back to "Sent Request" when organizationName is
                            // null, so a receiver with no organization yields AvatarViewData(url,
                            // username, "Sent Request").
                            viewingAvatarUser.value =
                                AvatarViewData(dto.receiver.avatarUrl, dto.receiver.username, dto.receiver.organizationName ?: "Sent Request")
                        } else {
                            Toast.makeText(context, "No profile pic is set yet", Toast.LENGTH_SHORT).show()
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                if (AvatarHelper.isRealAvatar(dto.receiver.avatarUrl)) {
                    // Crop together with fillMaxSize fills the whole circle even for non-square
                    // pictures by trimming their edges instead of leaving empty bands.
                    AsyncImage(
                        model = dto.receiver.avatarUrl,
                        contentDescription = dto.receiver.username,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // The placeholder icon is 20dp, half the circle, and is centred by the box's
                    // contentAlignment.
                    Icon(Icons.Default.Person, null, Modifier.size(20.dp), tint = colors.textPrimary)
                }
            }
            
            Spacer(Modifier.width(10.dp))
            
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "@${dto.receiver.username}",
                    color = colors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // This label is fixed text and reads no status field from dto, so every invitation
                // passed to this row shows "Pending".
                Text(
                    "Pending",
                    color = strangleMagenta,
                    fontSize = 11.sp
                )
            }
        }

        // Right: status button
        OutlinedButton(
            onClick = {
                scope.launch {
                    // A failed cancel (getOrThrow) or any exception from either repository call is
                    // caught here, so a failure never escapes into the launched coroutine and
                    // gets its own toast.
                    try {
                        // getOrThrow turns a failed result into a thrown exception, so the success
                        // toast and the refresh are skipped and control goes straight to the
                        // catch.
                        repository.cancelInvitation(dto.id).getOrThrow()
                        // The confirmation appears as soon as the cancel call succeeds and does
                        // not wait for the user refresh that follows.
                        Toast.makeText(context, "Request cancelled", Toast.LENGTH_SHORT).show()
                        // This runs only when cancelInvitation succeeds; on any failure the user
                        // data is not refreshed.
                        repository.refreshUser()
                    } catch (ignored: Exception) {
                        // The caught exception is not inspected, so every kind of failure produces
                        // this same message.
                        Toast.makeText(context, "Could not cancel request", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            modifier = Modifier
                .height(30.dp),
            shape = RoundedCornerShape(8.dp),
            border = BorderStroke(1.dp, colors.border),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
        ) {
            // maxLines = 1 keeps the label on a single line inside the 30dp-high button.
            Text("Pending", color = colors.textSecondary, fontSize = 11.sp, maxLines = 1)
        }
    }
}
