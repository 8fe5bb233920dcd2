/*
 * Renders the body of a square image cropper and wires its gestures, reading and writing crop and
 * image-placement values held in state objects that the caller owns. The box's pixel size is
 * pushed into the container states from an effect, and the image and crop geometry come from those
 * shared states. One of three views is chosen in order: a loading spinner, an error message, or a
 * canvas that draws the bitmap with its overlay. Two pointer handlers, one built on
 * detectCropGestures and one on cropPointerInput, receive the same mutable crop and image states,
 * and the draw lambda reads those states on every frame.
 */
package com.dorleto.app.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorleto.app.ui.theme.StrangleCyan

/**
 * Content of the cropper's `BoxWithConstraints` in `ProfileImageCropperDialog`.
 *
 * Shows a spinner while the image loads, the error text if loading failed,
 * or otherwise the image with the dimmed crop overlay, grid, corner and edge
 * handles, plus the pan and handle-drag gestures acting on the crop state
 * owned by the caller.
 */
@Composable
internal fun BoxWithConstraintsScope.CropperBoxContent(
    minCropSizePx: Float,
    cornerHandleRadiusPx: Float,
    edgeHandleRadiusPx: Float,
    containerWidth: MutableFloatState,
    containerHeight: MutableFloatState,
    isLoadingImage: MutableState<Boolean>,
    loadError: MutableState<String?>,
    currentBitmap: MutableState<Bitmap?>,
    imgDisplayWidth: MutableFloatState,
    imgDisplayHeight: MutableFloatState,
    cropSize: MutableFloatState,
    cropLeft: MutableFloatState,
    cropTop: MutableFloatState,
    imgDisplayLeft: MutableFloatState,
    imgDisplayTop: MutableFloatState,
    activeHandle: MutableState<com.dorleto.app.ui.components.TouchHandle>,
    dragAnchorOffset: MutableState<Offset>,
) {
        // Sizes come from the incoming constraints in pixels, so they match the coordinate space
        // of the canvas drawn below.
        val boxW = constraints.maxWidth.toFloat()
        val boxH = constraints.maxHeight.toFloat()
        // Keyed on both sizes, so setContainerSize runs once per distinct box size rather than on
        // every recomposition, and the state writes happen in an effect instead of during
        // composition.
        LaunchedEffect(boxW, boxH) {
            setContainerSize(boxW, boxH, containerWidth, containerHeight)
        }

        when {
            // The branch order sets precedence: while loading is true, the spinner shows even if
            // an error or bitmap is also set. If none of the three conditions holds, nothing is
            // drawn.
            isLoadingImage.value -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = StrangleCyan)
                }
            }
            loadError.value != null -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = loadError.value ?: "Failed to load image",
                        color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                    )
                }
            }
            currentBitmap.value != null -> {
                // The bitmap is read once into a local so that the same instance feeds the draw
                // lambda and the pointer-input keys for this composition.
                val bmp = currentBitmap.value!!

                // The lambda captures the state holders rather than their values, so
                // detectCropGestures sees the current crop and image geometry whenever it runs.
                // remember keeps the same lambda instance until minCropSizePx changes.
                val panBlock: suspend PointerInputScope.() -> Unit = remember(minCropSizePx) {
                    { detectCropGestures(minCropSizePx, imgDisplayWidth, imgDisplayHeight, cropSize, cropLeft, cropTop, imgDisplayLeft, imgDisplayTop) }
                }
                // Built the same way as the pan block, but it also carries the handle radii plus
                // the activeHandle and dragAnchorOffset states, which cropPointerInput reads and
                // updates across the events of a drag.
                val handleBlock: suspend PointerInputScope.() -> Unit = remember(cornerHandleRadiusPx, edgeHandleRadiusPx, minCropSizePx) {
                    { cropPointerInput(cornerHandleRadiusPx, edgeHandleRadiusPx, minCropSizePx, cropLeft, cropSize, cropTop, activeHandle, dragAnchorOffset, imgDisplayWidth, imgDisplayHeight, imgDisplayLeft, imgDisplayTop) }
                }
                // State values are read inside the draw lambda, so a change to the crop or image
                // states triggers a redraw. The lambda itself is rebuilt only when the bitmap
                // instance changes.
                val drawBlock: DrawScope.() -> Unit = remember(bmp) {
                    {
                        // The offset and size are truncated to whole pixels by toInt. For example,
                        // a left of 120.7 and a width of 300.9 become 120 and 300.
                        drawImage(
                            image = bmp.asImageBitmap(),
                            dstOffset = IntOffset(imgDisplayLeft.floatValue.toInt(), imgDisplayTop.floatValue.toInt()),
                            dstSize = IntSize(imgDisplayWidth.floatValue.toInt(), imgDisplayHeight.floatValue.toInt()),
                        )
                        // The dimmed area is drawn as four non-overlapping bands clipped to the
                        // image bounds: full-width bands above and below the crop, and side strips
                        // that span only the crop height. For an image from x 0 to 300 with a crop
                        // from x 50 to 250, each side strip is 50 px wide.
                        val dimColor = Color.Black.copy(alpha = 0.62f)
                        val imgRight = imgDisplayLeft.floatValue + imgDisplayWidth.floatValue
                        val imgBottom = imgDisplayTop.floatValue + imgDisplayHeight.floatValue
                        val cropRight = cropLeft.floatValue + cropSize.floatValue
                        val cropBottom = cropTop.floatValue + cropSize.floatValue

                        // Each band is drawn only when its gap is positive, so a crop edge
                        // touching the image edge produces no zero- or negative-size rectangle.
                        if (cropTop.floatValue > imgDisplayTop.floatValue)
                            drawRect(dimColor, Offset(imgDisplayLeft.floatValue, imgDisplayTop.floatValue), Size(imgDisplayWidth.floatValue, cropTop.floatValue - imgDisplayTop.floatValue))
                        if (cropBottom < imgBottom)
                            drawRect(dimColor, Offset(imgDisplayLeft.floatValue, cropBottom), Size(imgDisplayWidth.floatValue, imgBottom - cropBottom))
                        if (cropLeft.floatValue > imgDisplayLeft.floatValue)
                            drawRect(dimColor, Offset(imgDisplayLeft.floatValue, cropTop.floatValue), Size(cropLeft.floatValue - imgDisplayLeft.floatValue, cropSize.floatValue))
                        if (cropRight < imgRight)
                            drawRect(dimColor, Offset(cropRight, cropTop.floatValue), Size(imgRight - cropRight, cropSize.floatValue))

                        // A rule-of-thirds grid is drawn inside the crop square. With a crop size
                        // of 300, the lines sit 100 and 200 px from the crop's left and top edges.
                        val gridColor = Color.White.copy(alpha = 0.4f)
                        val gridStroke = 1.dp.toPx()
                        val oneThird = cropSize.floatValue / 3f
                        val twoThirds = cropSize.floatValue * 2f / 3f
                        drawLine(gridColor, Offset(cropLeft.floatValue + oneThird, cropTop.floatValue), Offset(cropLeft.floatValue + oneThird, cropBottom), strokeWidth = gridStroke)
                        drawLine(gridColor, Offset(cropLeft.floatValue + twoThirds, cropTop.floatValue), Offset(cropLeft.floatValue + twoThirds, cropBottom), strokeWidth = gridStroke)
                        drawLine(gridColor, Offset(cropLeft.floatValue, cropTop.floatValue + oneThird), Offset(cropRight, cropTop.floatValue + oneThird), strokeWidth = gridStroke)
                        drawLine(gridColor, Offset(cropLeft.floatValue, cropTop.floatValue + twoThirds), Offset(cropRight, cropTop.floatValue + twoThirds), strokeWidth = gridStroke)

                        // A thin outline marks the full crop square under the heavier corner and
                        // edge marks drawn next.
                        val outlineColor = Color.White.copy(alpha = 0.65f)
                        drawRect(outlineColor, Offset(cropLeft.floatValue, cropTop.floatValue), Size(cropSize.floatValue, cropSize.floatValue), style = Stroke(width = 1.dp.toPx()))

                        // Each corner gets two 22 dp arms running inward along its edges. Square
                        // caps extend each line by half the stroke width past its ends, so the
                        // arms of a corner meet without a gap.
                        val cornerArmPx = 22.dp.toPx()
                        val cornerStrokePx = 3.5f.dp.toPx()
                        val cornerColor = Color.White
                        drawLine(cornerColor, Offset(cropLeft.floatValue, cropTop.floatValue), Offset(cropLeft.floatValue + cornerArmPx, cropTop.floatValue), strokeWidth = cornerStrokePx, cap = StrokeCap.Square)
                        drawLine(cornerColor, Offset(cropLeft.floatValue, cropTop.floatValue), Offset(cropLeft.floatValue, cropTop.floatValue + cornerArmPx), strokeWidth = cornerStrokePx, cap = StrokeCap.Square)
                        drawLine(cornerColor, Offset(cropRight - cornerArmPx, cropTop.floatValue), Offset(cropRight, cropTop.floatValue), strokeWidth = cornerStrokePx, cap = StrokeCap.Square)
                        drawLine(cornerColor, Offset(cropRight, cropTop.floatValue), Offset(cropRight, cropTop.floatValue + cornerArmPx), strokeWidth = cornerStrokePx, cap = StrokeCap.Square)
                        drawLine(cornerColor, Offset(cropLeft.floatValue, cropBottom), Offset(cropLeft.floatValue + cornerArmPx, cropBottom), strokeWidth = cornerStrokePx, cap = StrokeCap.Square)
                        drawLine(cornerColor, Offset(cropLeft.floatValue, cropBottom - cornerArmPx), Offset(cropLeft.floatValue, cropBottom), strokeWidth = cornerStrokePx, cap = StrokeCap.Square)
                        drawLine(cornerColor, Offset(cropRight - cornerArmPx, cropBottom), Offset(cropRight, cropBottom), strokeWidth = cornerStrokePx, cap = StrokeCap.Square)
                        drawLine(cornerColor, Offset(cropRight, cropBottom - cornerArmPx), Offset(cropRight, cropBottom), strokeWidth = cornerStrokePx, cap = StrokeCap.Square)

                        // Each edge gets a 20 dp tick centred on its midpoint, drawn with the
                        // corner stroke and colour. For a crop at x 50 with a size of 200, the top
                        // and bottom ticks are centred at x 150.
                        val halfTick = 20.dp.toPx() / 2f
                        val cropMidX = cropLeft.floatValue + cropSize.floatValue / 2f
                        val cropMidY = cropTop.floatValue + cropSize.floatValue / 2f
                        drawLine(cornerColor, Offset(cropMidX - halfTick, cropTop.floatValue), Offset(cropMidX + halfTick, cropTop.floatValue), strokeWidth = cornerStrokePx, cap = StrokeCap.Square)
                        drawLine(cornerColor, Offset(cropMidX - halfTick, cropBottom), Offset(cropMidX + halfTick, cropBottom), strokeWidth = cornerStrokePx, cap = StrokeCap.Square)
                        drawLine(cornerColor, Offset(cropLeft.floatValue, cropMidY - halfTick), Offset(cropLeft.floatValue, cropMidY + halfTick), strokeWidth = cornerStrokePx, cap = StrokeCap.Square)
                        drawLine(cornerColor, Offset(cropRight, cropMidY - halfTick), Offset(cropRight, cropMidY + halfTick), strokeWidth = cornerStrokePx, cap = StrokeCap.Square)
                    }
                }

                // Both pointerInput keys include the bitmap, the display size and the crop size. A
                // change to any of them cancels and restarts that handler's gesture coroutine.
                // Reading the float values here also makes this composable recompose when they
                // change.
                Canvas(Modifier
                    .fillMaxSize()
                    .pointerInput(bmp, imgDisplayWidth.floatValue, imgDisplayHeight.floatValue, cropSize.floatValue, block = panBlock)
                    .pointerInput(bmp, imgDisplayWidth.floatValue, imgDisplayHeight.floatValue, cropSize.floatValue, block = handleBlock),
                    onDraw = drawBlock,
                )
            }
        }
    }
