/*
 * Lets the dialog's arguments be held as one value and passed to EnlargedAvatarDialog unchanged.
 */
package com.dorleto.app.core.util

import androidx.compose.runtime.Composable

/** Captures the composable's arguments and re-invokes it. */
class EnlargedAvatarDialogCall(
    val name: String,
    val initial: String,
    val imageUrl: String,
    val onClick: () -> Unit,
    val onDismiss: () -> Unit
) {
    @Composable
    operator fun invoke() = callEnlargedAvatarDialog(
        this.name,
        this.initial,
        this.imageUrl,
        this.onClick,
        this.onDismiss
    )
}
