package com.dorleto.app.core.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp

/** Captures the composable's arguments and re-invokes it. */
class AvatarHelperKtExternalSyntheticLambda1(
    val text: String, 
    val label: String, 
    val modifier: Modifier, 
    val size: Dp, 
    val clip: Boolean, 
    val borderWidth: Dp, 
    val brush: Brush, 
    val onClick: () -> Unit
) {
    /**
     * The fields are passed on in the order they are declared.
     */
    @Composable
    operator fun invoke() = avatarLambda1(
        this.text, 
        this.label, 
        this.modifier, 
        this.size, 
        this.clip, 
        this.borderWidth, 
        this.brush, 
        this.onClick
    )
}
