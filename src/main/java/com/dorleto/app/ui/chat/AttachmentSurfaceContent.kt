/*
 * Renders the attachment chooser row shown inside an animated visibility block, turning each tap
 * into one of four system pickers or a switch to the emoji panel. The class only stores launchers
 * and two visibility flags handed in by its caller, and invoke reads them during composition.
 * Every option first writes false into the shared sheet flag, then starts its launcher or raises
 * the emoji flag.
 */
package com.dorleto.app.ui.chat

import android.graphics.Bitmap
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.SentimentSatisfied
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorleto.app.ui.theme.StrangleColors
import com.dorleto.app.ui.theme.StrangleCyan
import com.dorleto.app.ui.theme.StrangleMagenta

/**
 * Holds no state of its own: both MutableState flags belong to the caller, so writes made here
 * change what the caller's composition shows.
 */
internal class AttachmentSurfaceContent(
    private val colors: StrangleColors,
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val videoPickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val cameraLauncher: ManagedActivityResultLauncher<Void?, Bitmap?>,
    private val documentPickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val showAttachmentSheet: MutableState<Boolean>,
    private val showEmojiPicker: MutableState<Boolean>
) {
    /**
     * Declared as an operator extension on AnimatedVisibilityScope so a caller can write content()
     * inside an AnimatedVisibility block; the scope receiver is not read in the body.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = colors.surface,
            tonalElevation = 4.dp
        ) {
            // SpaceAround gives each of the five options equal space on both sides, and Top
            // alignment lines items up by their tops even when their heights differ.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.Top
            ) {
                // remember keyed on the launcher keeps one click lambda across recompositions and
                // builds a new one only when a different launcher instance is passed in.
                AttachmentOptionItem(
                    icon = Icons.Outlined.Image,
                    label = "Gallery",
                    color = StrangleCyan,
                    onClick = remember(imagePickerLauncher) {
                        {
                            // The sheet is marked hidden before the picker takes over, so it is
                            // already closed when the picker returns its list of Uris.
                            showAttachmentSheet.value = false
                            imagePickerLauncher.launch("image/*")
                        }
                    }
                )
                AttachmentOptionItem(
                    icon = Icons.Outlined.Videocam,
                    label = "Video",
                    color = StrangleMagenta,
                    onClick = remember(videoPickerLauncher) {
                        {
                            showAttachmentSheet.value = false
                            videoPickerLauncher.launch("video/*")
                        }
                    }
                )
                AttachmentOptionItem(
                    icon = Icons.Outlined.CameraAlt,
                    label = "Camera",
                    color = StrangleMagenta,
                    onClick = remember(cameraLauncher) {
                        {
                            showAttachmentSheet.value = false
                            // The camera launcher takes Void? as input, so null is the only
                            // possible argument; the photo comes back as a nullable Bitmap in the
                            // caller's result callback.
                            cameraLauncher.launch(null)
                        }
                    }
                )
                AttachmentOptionItem(
                    icon = Icons.Outlined.Description,
                    label = "Document",
                    color = StrangleCyan,
                    onClick = remember(documentPickerLauncher) {
                        {
                            showAttachmentSheet.value = false
                            documentPickerLauncher.launch("*/*")
                        }
                    }
                )
                // GIF opens the emoji panel instead of a launcher; this remember has no key, so
                // the lambda from the first composition is reused while this call site stays in
                // composition.
                AttachmentOptionItem(
                    icon = Icons.Outlined.SentimentSatisfied,
                    label = "GIF",
                    color = StrangleMagenta,
                    onClick = remember {
                        {
                            // Both flags are written in the same click, so the next recomposition
                            // swaps the sheet for the emoji panel.
                            showAttachmentSheet.value = false
                            showEmojiPicker.value = true
                        }
                    }
                )
            }
        }
    }
}
