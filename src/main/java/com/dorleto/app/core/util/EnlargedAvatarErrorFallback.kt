/*
 * Supplies the error slot of a Coil subcomposed image as a composable function object.
 */
package com.dorleto.app.core.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

internal fun interface EnlargedAvatarErrorFallback {
    @Composable
    operator fun invoke(scope: SubcomposeAsyncImageScope, state: AsyncImagePainter.State.Error)

    companion object {
        // Scope and error state are ignored, so every failure shows the initial at 64.sp.
        fun create(initial: String): EnlargedAvatarErrorFallback = EnlargedAvatarErrorFallback { _, _ ->
            AvatarFallbackInitial(initial, 64.sp)
        }
    }
}
