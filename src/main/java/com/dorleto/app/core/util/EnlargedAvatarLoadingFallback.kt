/*
 * Supplies the loading slot of a Coil subcomposed image as a composable function object.
 */
package com.dorleto.app.core.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

internal fun interface EnlargedAvatarLoadingFallback {
    @Composable
    operator fun invoke(scope: SubcomposeAsyncImageScope, state: AsyncImagePainter.State.Loading)

    companion object {
        // Scope and loading state are ignored; the initial uses 64.sp, the same size as the
        // enlarged error fallback.
        fun create(
            initial: String,
        ): EnlargedAvatarLoadingFallback = EnlargedAvatarLoadingFallback { _, _ ->
            AvatarFallbackInitial(initial, 64.sp)
        }
    }
}
