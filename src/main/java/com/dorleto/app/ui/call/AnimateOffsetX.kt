/*
 * Animates a horizontal offset state from its current value to targetX with a medium-stiffness
 * spring, where the caller picks the bounce, writing each frame back into the state.
 */
package com.dorleto.app.ui.call

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState

suspend fun animateOffsetX(
    targetX: Float,
    offsetX: MutableFloatState,
    dampingRatio: Float
) {
    // Suspends until the spring settles; cancelling the coroutine leaves the last written value.
    animate(
        initialValue = offsetX.floatValue,
        targetValue = targetX,
        animationSpec = spring<Float>(
            dampingRatio = dampingRatio,
            stiffness = Spring.StiffnessMedium
        )
    ) { value, _ ->
        offsetX.floatValue = value
    }
}
