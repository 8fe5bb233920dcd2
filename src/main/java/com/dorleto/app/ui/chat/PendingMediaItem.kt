package com.dorleto.app.ui.chat

import android.graphics.Bitmap
import android.net.Uri
import com.dorleto.app.data.model.MediaType

/** Media picked (or taken with the camera: bitmap) and waiting to be sent. */
data class PendingMediaItem(
    val uri: Uri? = null,
    val bitmap: Bitmap? = null,
    val mediaType: MediaType?,
    val name: String = "",
    val isViewOnce: Boolean = false
)
