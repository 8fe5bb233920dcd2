/*
 * Lays out the inside of an upload button as a black icon, a 6dp gap and a label that reads
 * Uploading while the avatar flag is set.
 */
package com.dorleto.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declared on RowScope, so it can be called only where a row receiver exists, such as a Row or a
 * Button's content, which places the parts side by side.
 */
@Composable
fun RowScope.UploadPhotoContent(isUpdatingAvatar: MutableState<Boolean>) {
    Icon(Icons.Default.Upload, null, Modifier.size(16.dp), Color.Black)
    Spacer(Modifier.width(6.dp))
    // Reading the state's value here makes the label recompose when the flag changes.
    Text(if (isUpdatingAvatar.value) "Uploading..." else "Upload 1:1 Photo", color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}
