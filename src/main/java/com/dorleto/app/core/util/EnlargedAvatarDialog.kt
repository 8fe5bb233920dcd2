package com.dorleto.app.core.util

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.SubcomposeAsyncImage

/**
 * The avatar shown large with the name under it. While the picture loads, and when it fails or
 * is not a real avatar, the initial stands in at 64.sp. Tapping the picture calls onClick.
 */
@Composable
fun EnlargedAvatarDialog(name: String, initial: String, imageUrl: String, onClick: () -> Unit, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            SubcomposeAsyncImage(
                model = remember(imageUrl) { AvatarHelper.resolveAvatarModel(imageUrl, highRes = true) },
                contentDescription = name,
                modifier = Modifier.size(240.dp).clip(CircleShape).clickable(onClick = onClick),
                loading = { EnlargedAvatarLoadingFallback.create(initial)(this, it) },
                error = { EnlargedAvatarErrorFallback.create(initial)(this, it) },
                contentScale = ContentScale.Crop,
            )
            Text(name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** Re-invokes EnlargedAvatarDialog with the arguments EnlargedAvatarDialogCall holds. */
@Composable
internal fun callEnlargedAvatarDialog(name: String, initial: String, imageUrl: String, onClick: () -> Unit, onDismiss: () -> Unit) =
    EnlargedAvatarDialog(name, initial, imageUrl, onClick, onDismiss)
