package com.dorleto.app.ui.call

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState

/** Animates [offsetY] towards [targetY] with a critically damped spring. */
internal suspend fun animateOffsetY(targetY: Float, offsetY: MutableFloatState) {
    // Starts from the current offset with zero velocity. A damping ratio of 1 means it settles on
    // targetY without overshoot.
    animate(
        initialValue = offsetY.value,
        targetValue = targetY,
        initialVelocity = 0f,
        animationSpec = spring(dampingRatio = 1f, stiffness = 1500f)
    ) { value, _ ->
        offsetY.value = value
    }
}
