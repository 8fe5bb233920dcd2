package com.dorleto.app.core.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp

/** Captures the composable's arguments and re-invokes it. */
class StrangleUserAvatarCall(
    val avatarUrl: String, 
    val username: String, 
    val modifier: Modifier, 
    val size: Dp, 
    val showBorder: Boolean, 
    val borderWidth: Dp, 
    val borderBrush: Brush, 
    val onClick: () -> Unit
) {
    /**
     * The fields are passed on in the order they are declared.
     */
    @Composable
    operator fun invoke() = callStrangleUserAvatar(
        this.avatarUrl, 
        this.username, 
        this.modifier, 
        this.size, 
        this.showBorder, 
        this.borderWidth, 
        this.borderBrush, 
        this.onClick
    )
}
