package com.dorleto.app.core.util

import androidx.compose.runtime.Composer

/** Captures the composable's arguments and re-invokes it with the composer and change flags. */
class AvatarHelperKtExternalSyntheticLambda5(
    val name: String,
    val initial: String,
    val imageUrl: String,
    val onClick: () -> Unit,
    val onDismiss: () -> Unit,
    val width: Int,
    val height: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Same contract: composer must be a Composer and changed a non-null Int, or the casts throw
     * before avatarLambda5 runs.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? = avatarLambda5(
        this.name,
        this.initial,
        this.imageUrl,
        this.onClick,
        this.onDismiss,
        this.width,
        this.height,
        composer as Composer,
        changed as Int
    )
}
