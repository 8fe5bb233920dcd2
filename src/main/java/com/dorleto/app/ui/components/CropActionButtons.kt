/*
 * Lays out the action row under an image cropper: Cancel on the left, a rotate icon in the middle
 * and Done on the right. The composable keeps no state of its own. It receives the cropper's state
 * holders and passes them to handleRotate or handleConfirm when a button is tapped. While
 * isUploading is true, all three buttons are disabled and each click lambda checks the flag again.
 * During an upload, Done shows a spinner instead of its label.
 */
package com.dorleto.app.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorleto.app.ui.theme.strangleCyan

/**
 * The state arrives as holders, not plain floats and bitmaps, so the called functions read each
 * value as it is at click time rather than as it was at the last recomposition.
 */
@Composable
fun CropActionButtons(
    isUploading: Boolean,
    onDismiss: () -> Unit,
    onConfirmCrop: (Bitmap, String) -> Unit,
    baseBitmap: MutableState<Bitmap?>,
    rotationAngle: MutableFloatState,
    currentBitmap: MutableState<Bitmap?>,
    containerWidth: MutableFloatState,
    containerHeight: MutableFloatState,
    imgDisplayLeft: MutableFloatState,
    imgDisplayTop: MutableFloatState,
    imgDisplayWidth: MutableFloatState,
    imgDisplayHeight: MutableFloatState,
    cropSize: MutableFloatState,
    cropLeft: MutableFloatState,
    cropTop: MutableFloatState,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(68.dp)
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unlike the other two buttons, Cancel stays enabled when no bitmap is loaded, so it is
        // blocked only by an upload.
        TextButton(onClick = { if (!isUploading) onDismiss() }, enabled = !isUploading) {
            Text("Cancel", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // Rotate receives the base bitmap, the angle, the container, the display rectangle and the
        // crop values. It is disabled while currentBitmap holds null.
        IconButton(
            onClick = {
                if (!isUploading) handleRotate(
                    baseBitmap,
                    rotationAngle,
                    currentBitmap,
                    containerWidth,
                    containerHeight,
                    imgDisplayLeft,
                    imgDisplayTop,
                    imgDisplayWidth,
                    imgDisplayHeight,
                    cropSize,
                    cropLeft,
                    cropTop
                )
            },
            enabled = !isUploading && currentBitmap.value != null
        ) {
            Icon(Icons.Default.Refresh, contentDescription = "Rotate 90°", tint = Color.White, modifier = Modifier.size(28.dp))
        }
        // Confirm gets a smaller set of values: the crop square, the display origin and width, and
        // onConfirmCrop, which takes a Bitmap and a String.
        TextButton(
            onClick = {
                if (!isUploading) handleConfirm(
                    onConfirmCrop,
                    currentBitmap,
                    cropSize,
                    imgDisplayWidth,
                    imgDisplayLeft,
                    imgDisplayTop,
                    cropLeft,
                    cropTop
                )
            },
            enabled = !isUploading && currentBitmap.value != null
        ) {
            // The spinner sits inside the same disabled button, so the row keeps its layout during
            // an upload.
            if (isUploading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = strangleCyan, strokeWidth = 2.dp)
            } else {
                Text("Done", color = strangleCyan, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
