/*
 * Draws a 56 dp rounded, translucent tile with a plus icon, used as an item in a lazy list, that
 * opens the system picker to add more images. Taps are ignored while isUploadingMedia is true, a
 * flag that sendPendingMedia holds for a whole upload run, so no images can be added mid-upload.
 */
package com.dorleto.app.ui.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.AddMoreMediaItem(
    imagePickerLauncher: ManagedActivityResultLauncher<String, List<@JvmSuppressWildcards Uri>>,
    isUploadingMedia: MutableState<Boolean>
){
    // The clip comes before border, background and clickable, so the fill and the press ripple
    // both stay inside the rounded corners.
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(RoundedCornerShape(8.dp))
            .border(1.5.dp, Color.White.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
            .background(Color.White.copy(alpha = 0.1f))
            .clickable(enabled = !isUploadingMedia.value) {
                // Filters the picker to image MIME types, and the caller's launcher callback
                // receives the chosen Uris as a list.
                imagePickerLauncher.launch("image/*")
            },
        contentAlignment = Alignment.Center
    ) {
        Icon(
            Icons.Default.Add,
            contentDescription = "Add More",
            modifier = Modifier.size(26.dp),
            tint = Color.White
        )
    }
}
