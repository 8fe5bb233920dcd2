/*
 * Animates a vertical offset state from its current value to targetY with a medium-stiffness
 * spring that does not bounce, writing each frame back into the state.
 */
package com.dorleto.app.ui.call

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState

suspend fun animateOffsetY(
    targetY: Float,
    offsetY: MutableFloatState
) {
    animate(
        initialValue = offsetY.floatValue,
        targetValue = targetY,
        animationSpec = spring<Float>(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = Spring.StiffnessMedium
        )
    ) { value, _ ->
        offsetY.floatValue = value
    }
}
