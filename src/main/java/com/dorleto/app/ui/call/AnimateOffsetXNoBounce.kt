/*
 * Moves a float state to a target value with a medium-stiffness spring that settles without
 * overshoot, updating the state on every animation frame.
 */
package com.dorleto.app.ui.call

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState

/** Animates [offsetX] towards [targetX] with a critically damped spring. */
internal suspend fun animateOffsetX(targetX: Float, offsetX: MutableFloatState) {
    // Starts from the state's current value with zero velocity, so any earlier motion speed is
    // dropped; the call suspends until the spring settles.
    animate(
        initialValue = offsetX.value,
        targetValue = targetX,
        initialVelocity = 0f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium)
    ) { value, _ ->
        offsetX.value = value
    }
}
