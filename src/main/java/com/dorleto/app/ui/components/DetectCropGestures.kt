/*
 * Turns pinch and drag gestures into edits of a square crop region held in caller-owned float
 * states, keeping the square inside the displayed image. Each transform event either resizes the
 * square about its center, when zoom differs from 1, or moves it by the pan, never both, so pan
 * during a pinch is dropped. Rotation and centroid are ignored. The image display bounds must be
 * set before gestures arrive.
 */
package com.dorleto.app.ui.components

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectCropGestures(
    minCropSizePx: Float,
    imgDisplayWidth: MutableFloatState,
    imgDisplayHeight: MutableFloatState,
    cropSize: MutableFloatState,
    cropLeft: MutableFloatState,
    cropTop: MutableFloatState,
    imgDisplayLeft: MutableFloatState,
    imgDisplayTop: MutableFloatState
) {
    detectTransformGestures { _, pan, zoom, _ ->
        if (zoom != 1f) {
            // Pinch resizes the crop square around its center, kept inside the displayed image.

            val maxAllowedSize = minOf(
                imgDisplayWidth.floatValue,
                imgDisplayHeight.floatValue
            )

            // Size scales by 1/zoom, so a 200 px crop at zoom 2 becomes 100 px. An image whose
            // shorter side is below minCropSizePx keeps its crop at that side.
            val nextSize = (cropSize.floatValue * (1f / zoom))
                .coerceIn(minOf(minCropSizePx, maxAllowedSize), maxAllowedSize)

            // This is negative when shrinking. Half of it is taken from each side so the center
            // stays put: for example, left 100 and size 200 shrinking to 100 gives a delta of -100
            // and a new left of 150.
            val sizeDelta = nextSize - cropSize.floatValue

            var newL = cropLeft.floatValue - sizeDelta / 2f
            var newT = cropTop.floatValue - sizeDelta / 2f

            // The upper bound keeps the right edge, newL + nextSize, inside the image. nextSize
            // never exceeds the shorter side, so this range is never empty.
            newL = newL.coerceIn(
                imgDisplayLeft.floatValue,
                imgDisplayLeft.floatValue +
                        imgDisplayWidth.floatValue - nextSize
            )

            newT = newT.coerceIn(
                imgDisplayTop.floatValue,
                imgDisplayTop.floatValue +
                        imgDisplayHeight.floatValue - nextSize
            )

            cropSize.floatValue = nextSize
            cropLeft.floatValue = newL
            cropTop.floatValue = newT
        } else {
            // Drag moves the crop square, kept inside the displayed image.

            if (pan != Offset.Zero) {

                // Size is unchanged on a drag, so the clamp uses the stored cropSize. A square
                // already at the right edge that is dragged further right stays at imgDisplayLeft
                // + width - size.
                val newL =
                    (cropLeft.floatValue + pan.x).coerceIn(
                        imgDisplayLeft.floatValue,
                        imgDisplayLeft.floatValue +
                                imgDisplayWidth.floatValue -
                                cropSize.floatValue
                    )

                val newT =
                    (cropTop.floatValue + pan.y).coerceIn(
                        imgDisplayTop.floatValue,
                        imgDisplayTop.floatValue +
                                imgDisplayHeight.floatValue -
                                cropSize.floatValue
                    )

                cropLeft.floatValue = newL
                cropTop.floatValue = newT
            }
        }
    }
}
