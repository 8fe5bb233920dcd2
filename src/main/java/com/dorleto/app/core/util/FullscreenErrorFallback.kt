/*
 * Supplies the error slot of a fullscreen Coil subcomposed image as a composable function object.
 */
package com.dorleto.app.core.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

internal fun interface FullscreenErrorFallback {
    @Composable
    operator fun invoke(scope: SubcomposeAsyncImageScope, state: AsyncImagePainter.State.Error)

    companion object {
        // Scope and error state are ignored; the initial uses 96.sp rather than 64.sp.
        fun create(initial: String): FullscreenErrorFallback = FullscreenErrorFallback { _, _ ->
            AvatarFallbackInitial(initial, 96.sp)
        }
    }
}
