/*
 * Loads the picked image through ProfileCropEngine.loadNormalizedBitmap and publishes the result
 * to the caller's state holders. On success the same bitmap becomes both the base and the current
 * image, and on null a user-facing error is set. The loading flag is cleared either way.
 */
package com.dorleto.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState

internal fun loadProfileImage(
    context: Context,
    imageUri: Uri,
    baseBitmap: MutableState<Bitmap?>,
    currentBitmap: MutableState<Bitmap?>,
    isLoadingImage: MutableState<Boolean>,
    loadError: MutableState<String?>
) {
    val bmp = ProfileCropEngine.loadNormalizedBitmap(context, imageUri)
    if (bmp != null) {
        baseBitmap.value = bmp
        currentBitmap.value = bmp
        isLoadingImage.value = false
    } else {
        loadError.value = "Could not load selected image. Please try another."
        isLoadingImage.value = false
    }
}
