package com.dorleto.app.ui.call

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState

/**
 * Animates the PiP view from its current horizontal position to [targetX]
 * using a spring animation.
 */
suspend fun animatePipToTarget(
    targetX: Float,
    offsetX: MutableFloatState
) {
    // Starts from wherever the drag left the view.
    val startX = offsetX.floatValue
    // Damping below 1 briefly overshoots targetX before settling.
    val spring = spring<Float>(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium)
    animate(
        initialValue = startX,
        targetValue = targetX,
        initialVelocity = 0f,
        animationSpec = spring
    ) { value, _ ->
        offsetX.floatValue = value
    }
}
