package com.dorleto.app.core.util

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush

/** Captures the composable's arguments and re-invokes it with the composer and change flags. */
class AvatarHelperKtExternalSyntheticLambda1(
    val text: String, 
    val label: String, 
    val modifier: Modifier, 
    val size: Float, 
    val clip: Boolean, 
    val borderWidth: Float, 
    val brush: Brush, 
    val onClick: () -> Unit, 
    val width: Int, 
    val height: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Both casts throw if given anything but a Composer and a non-null Int, null included. The
     * fields are passed on in the order they are declared.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? = avatarLambda1(
        this.text, 
        this.label, 
        this.modifier, 
        this.size, 
        this.clip, 
        this.borderWidth, 
        this.brush, 
        this.onClick, 
        this.width, 
        this.height, 
        composer as Composer, 
        changed as Int
    )
}
