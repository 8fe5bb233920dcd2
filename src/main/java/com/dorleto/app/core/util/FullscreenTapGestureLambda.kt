/*
 * Builds a pointer-input handler that toggles zoom on double tap for a fullscreen image by writing
 * into caller-owned scale and offset states, the same pair the transform gesture factory takes.
 */
package com.dorleto.app.core.util

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal fun interface FullscreenTapGestureLambda {
    suspend operator fun invoke(scope: PointerInputScope)

    companion object {
        /** Double tap toggles between the fitted image and a 2.5x zoom. */
        fun create(scale: MutableFloatState, offset: MutableState<Offset>): FullscreenTapGestureLambda {
            return FullscreenTapGestureLambda { scope ->
                scope.detectTapGestures(onDoubleTap = {
                    if (scale.floatValue > 1.05f) {
                        scale.floatValue = 1.0f
                        offset.value = Offset.Zero
                    } else {
                        // Zooming in leaves the offset as it was; only zooming out recentres it.
                        scale.floatValue = 2.5f
                    }
                })
            }
        }
    }
}
