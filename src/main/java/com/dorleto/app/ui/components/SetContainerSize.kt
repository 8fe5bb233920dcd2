/*
 * Copies the measured container width and height into the caller's float states unchanged.
 */
package com.dorleto.app.ui.components

import androidx.compose.runtime.MutableFloatState

internal fun setContainerSize(
    boxW: Float,
    boxH: Float,
    containerWidth: MutableFloatState,
    containerHeight: MutableFloatState
) {
    containerWidth.floatValue = boxW
    containerHeight.floatValue = boxH
}
