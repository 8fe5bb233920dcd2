/*
 * Attaches the crop gestures to a pointer input block by opening one pointer event scope and
 * running handleCropGestures in it with the handle radii, minimum size, crop square, handle and
 * image rectangle.
 */
package com.dorleto.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.cropPointerInput(
    cornerHandleRadiusPx: Float,
    edgeHandleRadiusPx: Float,
    minCropSizePx: Float,
    cropLeft: MutableFloatState,
    cropSize: MutableFloatState,
    cropTop: MutableFloatState,
    activeHandle: MutableState<TouchHandle>,
    dragAnchorOffset: MutableState<Offset>,
    imgDisplayWidth: MutableFloatState,
    imgDisplayHeight: MutableFloatState,
    imgDisplayLeft: MutableFloatState,
    imgDisplayTop: MutableFloatState,
) {
    // This suspends until handleCropGestures returns.
    awaitPointerEventScope {
        handleCropGestures(
            cornerHandleRadiusPx,
            edgeHandleRadiusPx,
            minCropSizePx,
            cropLeft,
            cropSize,
            cropTop,
            activeHandle,
            dragAnchorOffset,
            imgDisplayWidth,
            imgDisplayHeight,
            imgDisplayLeft,
            imgDisplayTop,
        )
    }
}
