/*
 * Builds a pointer-input handler for pinch and pan on a fullscreen image, updating caller-owned
 * scale and offset states on each transform event; centroid and rotation are ignored.
 */
package com.dorleto.app.core.util

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal fun interface FullscreenTransformGestureLambda {
    suspend operator fun invoke(scope: PointerInputScope)

    companion object {
        /** Pinch zooms within 1x..5x; panning only applies while zoomed in. */
        fun create(
            scale: MutableFloatState,
            offset: MutableState<Offset>
        ): FullscreenTransformGestureLambda {
            // Zoom multiplies and is clamped: at 4.0 a 1.5 pinch gives 6.0, stored as 5; at 1.0 a
            // 0.5 pinch gives 0.5, stored as 1.
            return FullscreenTransformGestureLambda { scope ->
                scope.detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
                    scale.floatValue =
                        (scale.floatValue * zoom).coerceIn(1f, 5f)
                    // This check reads the newly stored scale, so a pinch that reaches 1x zeroes
                    // the offset in the same event.
                    if (scale.floatValue > 1.0f) {
                        offset.value =
                            offset.value + pan
                    } else {
                        offset.value = Offset.Zero
                    }
                }
                Unit
            }
        }
    }
}
