/*
 * Draws a full-size horizontal gradient box in cyan, purple and magenta, with content centered
 * inside it that depends on isLoading. While true, it shows a small white spinner next to an
 * "Entering" label. While false, it shows a bolder label followed by a forward arrow icon. It
 * holds no state of its own, so the caller decides when to flip isLoading, and each flip swaps one
 * row for the other.
 */
package com.dorleto.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.CircularProgressIndicator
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
import com.dorleto.app.ui.theme.StrangleCyan
import com.dorleto.app.ui.theme.StrangleMagenta
import com.dorleto.app.ui.theme.StranglePurple

@Composable
internal fun GenderSelectLoadingContent(isLoading: Boolean) {
    // fillMaxSize makes the gradient take the bounds the parent allows, so the surrounding
    // container sets the visible size and shape.
    androidx.compose.foundation.layout.Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            StrangleCyan,
                            StranglePurple,
                            StrangleMagenta,
                        ),
                    ),
                ),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        // Only one of the two rows is composed at a time, and every element in both rows is white
        // so it reads against each gradient stop.
        if (isLoading) {
            Row(
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                // The 18.dp spinner matches the 18.dp arrow icon in the idle row, which keeps the
                // content about the same size when isLoading changes.
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = "Entering STRANGLE...",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                Text(
                    text = "Enter STRANGLE",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 0.5.sp,
                )
                Spacer(modifier = Modifier.width(8.dp))
                // A null contentDescription marks the arrow as decorative for accessibility
                // services, and the label beside it carries the meaning.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color.White,
                )
            }
        }
    }
}
