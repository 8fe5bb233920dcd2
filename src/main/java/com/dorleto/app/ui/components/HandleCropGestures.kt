/*
 * Runs an endless pointer loop that lets the user move and resize a square crop box over a
 * displayed image. On touch-down it hit-tests the touch against the box's corners, edge midpoints
 * and interior, then stores the grabbed handle and the touch offset from the box's top-left
 * corner. While the pointer stays down, each move rewrites the shared crop left, top and size
 * states for that handle, clamped to the image's displayed bounds. On release it clears the
 * handle. All state lives in caller-owned Compose states, so a drag only works after the down
 * branch has set the handle and anchor.
 */
package com.dorleto.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Never returns normally; the loop ends only when the surrounding pointer-input coroutine is
 * cancelled.
 */
suspend fun AwaitPointerEventScope.handleCropGestures(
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
    imgDisplayTop: MutableFloatState
) {
    while (true) {
        val event = awaitPointerEvent()
        // Only the first pointer change is read, so extra fingers are ignored, and events with no
        // changes are skipped.
        val change = event.changes.firstOrNull() ?: continue

        // Pressed now but not in the previous event marks touch-down, the only place a handle is
        // chosen.
        if (change.pressed && !change.previousPressed) {
            // 触摸开始，检测命中
            val tx = change.position.x
            val ty = change.position.y
            val cl = cropLeft.floatValue
            val ct = cropTop.floatValue
            val cs = cropSize.floatValue
            val cr = cl + cs
            val cb = ct + cs
            val cx = cl + cs / 2f
            val cy = ct + cs / 2f

            // 检测顺序：四角 → 四边中点 → 内部主体 → 空白
            val d_tl = hypot(tx - cl, ty - ct)
            val d_tr = hypot(tx - cr, ty - ct)
            val d_bl = hypot(tx - cl, ty - cb)
            val d_br = hypot(tx - cr, ty - cb)
            val d_t = hypot(tx - cx, ty - ct)
            val d_b = hypot(tx - cx, ty - cb)
            val d_l = hypot(tx - cl, ty - cy)
            val d_r = hypot(tx - cr, ty - cy)

            // The first match wins, so overlapping zones resolve in this order. With size 40 and
            // both radii 30, a touch at (cl+15, ct) is 15 from the top-left corner and 5 from the
            // top midpoint, and it picks TOP_LEFT.
            activeHandle.value = when {
                d_tl <= cornerHandleRadiusPx -> TouchHandle.TOP_LEFT
                d_tr <= cornerHandleRadiusPx -> TouchHandle.TOP_RIGHT
                d_bl <= cornerHandleRadiusPx -> TouchHandle.BOTTOM_LEFT
                d_br <= cornerHandleRadiusPx -> TouchHandle.BOTTOM_RIGHT
                d_t <= edgeHandleRadiusPx    -> TouchHandle.TOP_EDGE
                d_b <= edgeHandleRadiusPx    -> TouchHandle.BOTTOM_EDGE
                d_l <= edgeHandleRadiusPx    -> TouchHandle.LEFT_EDGE
                d_r <= edgeHandleRadiusPx    -> TouchHandle.RIGHT_EDGE
                // The interior counts only when no handle zone matched. A touch outside the box
                // gives NONE, so later drags leave the crop unchanged.
                tx in cl..cr && ty in ct..cb -> TouchHandle.BODY
                else -> TouchHandle.NONE
            }

            // BODY 拖拽锚点：触摸点相对裁剪框左上角的偏移
            dragAnchorOffset.value = Offset(tx - cl, ty - ct)

            // Consuming the down change keeps other pointer handlers from also acting on it.
            change.consume()
        } else if (change.pressed && change.previousPressed) {
            // 拖动中
            val tx = change.position.x
            val ty = change.position.y
            val imgRight = imgDisplayLeft.floatValue + imgDisplayWidth.floatValue
            val imgBottom = imgDisplayTop.floatValue + imgDisplayHeight.floatValue
            // The box is square, so its side can never exceed the shorter displayed side of the
            // image.
            val maxCrop = min(imgDisplayWidth.floatValue, imgDisplayHeight.floatValue)
            // An image whose shorter side is below minCropSizePx keeps its crop at that side.
            val minCrop = min(minCropSizePx, maxCrop)

            when (activeHandle.value) {
                TouchHandle.BODY -> {
                    // Subtracting the stored anchor keeps the grabbed point under the finger. With
                    // image left 0, width 300 and size 100, left is clamped to 0..200.
                    val targetL = tx - dragAnchorOffset.value.x
                    val targetT = ty - dragAnchorOffset.value.y
                    cropLeft.floatValue = targetL.coerceIn(
                        imgDisplayLeft.floatValue,
                        imgRight - cropSize.floatValue
                    )
                    cropTop.floatValue = targetT.coerceIn(
                        imgDisplayTop.floatValue,
                        imgBottom - cropSize.floatValue
                    )
                }

                TouchHandle.TOP_LEFT -> {
                    val fixedR = cropLeft.floatValue + cropSize.floatValue
                    val fixedB = cropTop.floatValue + cropSize.floatValue
                    val dw = fixedR - tx
                    val dh = fixedB - ty
                    // Taking the larger of the two pulls keeps the box square while the
                    // bottom-right corner stays fixed. With fixedR=200, fixedB=200 and a touch at
                    // (120, 150), dw=80 and dh=50, so ns=80, and left and top both become 120.
                    val ns = max(dw, dh)
                        .coerceIn(minCrop,
                            min(fixedR - imgDisplayLeft.floatValue,
                                fixedB - imgDisplayTop.floatValue))
                    cropSize.floatValue = ns
                    cropLeft.floatValue = fixedR - ns
                    cropTop.floatValue = fixedB - ns
                }

                // The left and bottom sides stay fixed, so only top and size change.
                TouchHandle.TOP_RIGHT -> {
                    val fixedL = cropLeft.floatValue
                    val fixedB = cropTop.floatValue + cropSize.floatValue
                    val dw = tx - fixedL
                    val dh = fixedB - ty
                    val ns = max(dw, dh)
                        .coerceIn(minCrop,
                            min(imgRight - fixedL, fixedB - imgDisplayTop.floatValue))
                    cropSize.floatValue = ns
                    cropTop.floatValue = fixedB - ns
                }

                TouchHandle.BOTTOM_LEFT -> {
                    val fixedR = cropLeft.floatValue + cropSize.floatValue
                    val fixedT = cropTop.floatValue
                    val dw = fixedR - tx
                    val dh = ty - fixedT
                    val ns = max(dw, dh)
                        .coerceIn(minCrop,
                            min(fixedR - imgDisplayLeft.floatValue, imgBottom - fixedT))
                    cropSize.floatValue = ns
                    cropLeft.floatValue = fixedR - ns
                }

                // The top-left corner stays fixed, so only the size changes.
                TouchHandle.BOTTOM_RIGHT -> {
                    val dw = tx - cropLeft.floatValue
                    val dh = ty - cropTop.floatValue
                    val ns = max(dw, dh)
                        .coerceIn(minCrop,
                            min(imgRight - cropLeft.floatValue, imgBottom - cropTop.floatValue))
                    cropSize.floatValue = ns
                }

                TouchHandle.TOP_EDGE -> {
                    val fixedB = cropTop.floatValue + cropSize.floatValue
                    val ns = (fixedB - ty)
                        .coerceIn(minCrop, min(fixedB - imgDisplayTop.floatValue, maxCrop))
                    val dw = ns - cropSize.floatValue
                    cropSize.floatValue = ns
                    // Left shifts by half the size change to keep the box horizontally centred.
                    // Going from 100 to 120 moves left 10 px, but the clamp can pin it at an image
                    // edge.
                    cropLeft.floatValue = (cropLeft.floatValue - dw / 2f)
                        .coerceIn(imgDisplayLeft.floatValue, imgRight - ns)
                    cropTop.floatValue = fixedB - ns
                }

                TouchHandle.BOTTOM_EDGE -> {
                    val ns = (ty - cropTop.floatValue)
                        .coerceIn(minCrop, min(imgBottom - cropTop.floatValue, maxCrop))
                    val dw = ns - cropSize.floatValue
                    cropSize.floatValue = ns
                    cropLeft.floatValue = (cropLeft.floatValue - dw / 2f)
                        .coerceIn(imgDisplayLeft.floatValue, imgRight - ns)
                }

                TouchHandle.LEFT_EDGE -> {
                    val fixedR = cropLeft.floatValue + cropSize.floatValue
                    // The mirror of TOP_EDGE on the other axis: the right side is fixed, and top
                    // shifts by half the change to keep the box vertically centred.
                    val ns = (fixedR - tx)
                        .coerceIn(minCrop, min(fixedR - imgDisplayLeft.floatValue, maxCrop))
                    val dh = ns - cropSize.floatValue
                    cropSize.floatValue = ns
                    cropLeft.floatValue = fixedR - ns
                    cropTop.floatValue = (cropTop.floatValue - dh / 2f)
                        .coerceIn(imgDisplayTop.floatValue, imgBottom - ns)
                }

                TouchHandle.RIGHT_EDGE -> {
                    val ns = (tx - cropLeft.floatValue)
                        .coerceIn(minCrop, min(imgRight - cropLeft.floatValue, maxCrop))
                    val dh = ns - cropSize.floatValue
                    cropSize.floatValue = ns
                    cropTop.floatValue = (cropTop.floatValue - dh / 2f)
                        .coerceIn(imgDisplayTop.floatValue, imgBottom - ns)
                }

                // A NONE drag changes nothing, but the change is still consumed below.
                TouchHandle.NONE -> Unit
            }

            change.consume()

        } else if (!change.pressed) {
            // 触摸结束
            activeHandle.value = TouchHandle.NONE
        }
    }
}
