/*
 * Shows a full-screen dialog for cropping a profile image to a square. The image at imageUri is
 * loaded off the main thread into shared state holders. updateLayout fits the bitmap into the
 * measured container and centres a square crop box on it. CropperBoxContent and CropActionButtons
 * read and write the same holders. Rotation rebuilds the displayed bitmap from the loaded base
 * image, and confirming maps the on-screen crop box back to bitmap pixels before passing the
 * result to onConfirmCrop.
 */
package com.dorleto.app.ui.components

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.min

@Composable
fun ProfileImageCropperDialog(
    imageUri: Uri?,
    onDismiss: () -> Unit,
    onConfirmCrop: (Bitmap, String) -> Unit,
    isUploading: Boolean = false,
) {
    // With a null imageUri nothing is composed, not even the dialog.
    if (imageUri == null) return

    val context = LocalContext.current
    val density = LocalDensity.current

    // —— 状态 ——
    val baseBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // baseBitmap keeps the bitmap as loaded, and currentBitmap is what is drawn and cropped; each
    // rotation is built from baseBitmap.
    val currentBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val rotationAngle = remember { mutableFloatStateOf(0f) }
    val isLoadingImage = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }

    // 容器尺寸
    val containerWidth = remember { mutableFloatStateOf(0f) }
    val containerHeight = remember { mutableFloatStateOf(0f) }

    // 图片显示区域
    val imgDisplayLeft = remember { mutableFloatStateOf(0f) }
    val imgDisplayTop = remember { mutableFloatStateOf(0f) }
    val imgDisplayWidth = remember { mutableFloatStateOf(0f) }
    val imgDisplayHeight = remember { mutableFloatStateOf(0f) }

    // 裁剪框
    val cropLeft = remember { mutableFloatStateOf(0f) }
    val cropTop = remember { mutableFloatStateOf(0f) }
    val cropSize = remember { mutableFloatStateOf(0f) }

    // 触摸状态机
    val activeHandle = remember { mutableStateOf(TouchHandle.NONE) }
    val dragAnchorOffset = remember { mutableStateOf(Offset.Zero) }

    // 阈值(dp → px)
    val cornerHandleRadiusPx = with(density) { 38.dp.toPx() }
    val edgeHandleRadiusPx = with(density) { 28.dp.toPx() }
    val minCropSizePx = with(density) { 90.dp.toPx() }

    // ═══════════════════ 异步加载 ═══════════════════
    LaunchedEffect(imageUri) {
        isLoadingImage.value = true
        loadError.value = null
        rotationAngle.floatValue = 0f

        withContext(Dispatchers.IO) {
            // loadProfileImage gets the state holders themselves and runs on the IO dispatcher.
            loadProfileImage(context, imageUri, baseBitmap, currentBitmap, isLoadingImage, loadError)
        }
    }

    // Recompute the layout whenever the container size or the displayed bitmap changes
    LaunchedEffect(containerWidth.floatValue, containerHeight.floatValue, currentBitmap.value) {
        if (containerWidth.floatValue > 0f && containerHeight.floatValue > 0f && currentBitmap.value != null) {
            updateLayout(containerWidth.floatValue, containerHeight.floatValue, currentBitmap.value, imgDisplayLeft, imgDisplayTop, imgDisplayWidth, imgDisplayHeight, cropSize, cropLeft, cropTop)
        }
    }

    // ══════════════ 渲染 ══════════════
    Dialog(
        onDismissRequest = { if (!isUploading) onDismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        ),
    ) {
        BackHandler(enabled = !isUploading) { onDismiss() }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            // 裁剪区域
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // Gets the mutable holders rather than their values, so the container size and
                // crop box it writes reach the layout effect and the confirm path.
                CropperBoxContent(
                    minCropSizePx = minCropSizePx,
                    cornerHandleRadiusPx = cornerHandleRadiusPx,
                    edgeHandleRadiusPx = edgeHandleRadiusPx,
                    containerWidth = containerWidth,
                    containerHeight = containerHeight,
                    isLoadingImage = isLoadingImage,
                    loadError = loadError,
                    currentBitmap = currentBitmap,
                    imgDisplayWidth = imgDisplayWidth,
                    imgDisplayHeight = imgDisplayHeight,
                    cropSize = cropSize,
                    cropLeft = cropLeft,
                    cropTop = cropTop,
                    imgDisplayLeft = imgDisplayLeft,
                    imgDisplayTop = imgDisplayTop,
                    activeHandle = activeHandle,
                    dragAnchorOffset = dragAnchorOffset,
                )
            }

            // 底部操作栏
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding(),
                color = Color.Black
            ) {
                // Arguments are positional, so their order must match the parameter list of
                // CropActionButtons.
                CropActionButtons(
                    isUploading, onDismiss, onConfirmCrop, baseBitmap, rotationAngle, currentBitmap, containerWidth, containerHeight,
                    imgDisplayLeft, imgDisplayTop, imgDisplayWidth, imgDisplayHeight, cropSize, cropLeft, cropTop
                )
            }
        }
    }
}

// ══════════════ 布局计算 ══════════════
internal fun updateLayout(
    containerW: Float, containerH: Float, bmp: Bitmap?,
    imgDisplayLeft: MutableFloatState, imgDisplayTop: MutableFloatState, imgDisplayWidth: MutableFloatState,
    imgDisplayHeight: MutableFloatState, cropSize: MutableFloatState, cropLeft: MutableFloatState, cropTop: MutableFloatState,
) {
    // An unmeasured container or a missing bitmap leaves every holder unchanged.
    if (containerW <= 0f || containerH <= 0f || bmp == null) return
    val bmpW = bmp.width.toFloat()
    val bmpH = bmp.height.toFloat()
    // This scale fits the whole bitmap inside the container. For example, a 1080×1600 container
    // and a 4000×3000 bitmap give min(0.27, 0.533) = 0.27, a 1080×810 display, left 0 and top 395.
    val scale = min(containerW / bmpW, containerH / bmpH)
    val displayW = bmpW * scale
    val displayH = bmpH * scale
    val left = (containerW - displayW) / 2f
    val top = (containerH - displayH) / 2f
    imgDisplayLeft.floatValue = left
    imgDisplayTop.floatValue = top
    imgDisplayWidth.floatValue = displayW
    imgDisplayHeight.floatValue = displayH
    // 居中初始裁剪框
    val cropSz = min(displayW, displayH)
    cropSize.floatValue = cropSz
    cropLeft.floatValue = (displayW - cropSz) / 2f + left
    cropTop.floatValue = (displayH - cropSz) / 2f + top
}

// ══════════════ 旋转 ══════════════
internal fun handleRotate(
    baseBitmap: MutableState<Bitmap?>, rotationAngle: MutableFloatState, currentBitmap: MutableState<Bitmap?>,
    containerWidth: MutableFloatState, containerHeight: MutableFloatState,
    imgDisplayLeft: MutableFloatState, imgDisplayTop: MutableFloatState, imgDisplayWidth: MutableFloatState,
    imgDisplayHeight: MutableFloatState, cropSize: MutableFloatState, cropLeft: MutableFloatState, cropTop: MutableFloatState,
) {
    val base = baseBitmap.value ?: return
    // The angle steps 0 → 270 → 180 → 90 → 0. Adding 360 before the modulo keeps the result from
    // going negative.
    rotationAngle.floatValue = (rotationAngle.floatValue - 90f + 360f) % 360f
    val rotated = ProfileCropEngine.rotateBitmap(base, rotationAngle.floatValue)
    currentBitmap.value = rotated
    // Lays out the rotated bitmap right away with the stored container size, because the rotated
    // bitmap usually has a different aspect ratio.
    updateLayout(containerWidth.floatValue, containerHeight.floatValue, rotated, imgDisplayLeft, imgDisplayTop, imgDisplayWidth, imgDisplayHeight, cropSize, cropLeft, cropTop)
}

// ══════════════ 确认裁剪 ══════════════
internal fun handleConfirm(
    onConfirmCrop: (Bitmap, String) -> Unit, currentBitmap: MutableState<Bitmap?>, cropSize: MutableFloatState,
    imgDisplayWidth: MutableFloatState, imgDisplayLeft: MutableFloatState, imgDisplayTop: MutableFloatState,
    cropLeft: MutableFloatState, cropTop: MutableFloatState,
) {
    val bmp = currentBitmap.value ?: return
    // A zero crop size or display width means layout has not run yet, so the crop is skipped.
    if (cropSize.floatValue <= 0f || imgDisplayWidth.floatValue <= 0f) return

    // Only the display width is passed for the display size. Both this call and the crop below use
    // a maxResolution of 1024.
    val coords = ProfileCropEngine.calculateCropFromScreenCoords(
        bitmapWidth = bmp.width, bitmapHeight = bmp.height,
        imgDisplayLeft = imgDisplayLeft.floatValue, imgDisplayTop = imgDisplayTop.floatValue,
        imgDisplayWidth = imgDisplayWidth.floatValue,
        cropLeft = cropLeft.floatValue, cropTop = cropTop.floatValue, cropSize = cropSize.floatValue,
        maxResolution = 1024
    )

    // The try also covers onConfirmCrop, so an exception thrown by the callback is caught here
    // too.
    try {
        val result = ProfileCropEngine.create1to1SquareCrop(
            source = bmp, srcX = coords.srcX, srcY = coords.srcY,
            cropSize = coords.cropSize, maxResolution = 1024
        )

        // The cropped bitmap is encoded with quality 90, and both the bitmap and the string are
        // passed to the callback.
        val dataUrl = ProfileCropEngine.encodeToDataUrl(result, 90)
        onConfirmCrop(result, dataUrl)
    } catch (e: Exception) {
        // On failure the stack trace is printed and onConfirmCrop is not called, so the caller
        // gets no signal that the crop failed.
        e.printStackTrace()
    }
}
