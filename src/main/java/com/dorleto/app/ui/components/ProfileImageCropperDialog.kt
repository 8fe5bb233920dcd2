package com.dorleto.app.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
    // With no URI, no dialog is shown and none of the state below is remembered.
    if (imageUri == null) return

    val context = LocalContext.current
    val density = LocalDensity.current

    // —— 状态 ——
    var baseBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var currentBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var rotationAngle by remember { mutableFloatStateOf(0f) }
    var isLoadingImage by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }

    // 容器尺寸
    var containerWidth by remember { mutableFloatStateOf(0f) }
    var containerHeight by remember { mutableFloatStateOf(0f) }

    // 图片显示区域
    var imgDisplayLeft by remember { mutableFloatStateOf(0f) }
    var imgDisplayTop by remember { mutableFloatStateOf(0f) }
    var imgDisplayWidth by remember { mutableFloatStateOf(0f) }
    var imgDisplayHeight by remember { mutableFloatStateOf(0f) }

    // 裁剪框
    var cropLeft by remember { mutableFloatStateOf(0f) }
    var cropTop by remember { mutableFloatStateOf(0f) }
    var cropSize by remember { mutableFloatStateOf(0f) }

    // 触摸状态机
    var activeHandle by remember { mutableStateOf(TouchHandle.NONE) }
    var dragAnchorOffset by remember { mutableStateOf(Offset.Zero) }

    // 阈值(dp → px)
    val cornerHandleRadiusPx = with(density) { 38.dp.toPx() }
    val edgeHandleRadiusPx = with(density) { 28.dp.toPx() }
    val minCropSizePx = with(density) { 90.dp.toPx() }

    // ═══════════════════ 异步加载 ═══════════════════
    LaunchedEffect(imageUri) {
        isLoadingImage = true
        loadError = null
        // The angle is reset for a new image because handleRotate applies it to the newly decoded
        // base bitmap.
        rotationAngle = 0f

        // Decoding is done on the IO dispatcher so a large image does not block the UI thread.
        withContext(Dispatchers.IO) {
            try {
                val bitmap = context.contentResolver.openInputStream(imageUri)?.use {
                    BitmapFactory.decodeStream(it)
                }
                if (bitmap != null) {
                    baseBitmap = bitmap
                    currentBitmap = bitmap
                } else {
                    loadError = "Unable to decode image"
                }
            } catch (e: Exception) {
                loadError = e.message
            } finally {
                isLoadingImage = false
            }
        }
    }

    // ══════════════ 布局计算 ══════════════
    fun updateLayout(containerW: Float, containerH: Float, bmp: Bitmap?) {
        // Skipped until the container has been measured and a bitmap exists, which also avoids
        // dividing by a zero size.
        if (containerW <= 0f || containerH <= 0f || bmp == null) return
        val bmpW = bmp.width.toFloat()
        val bmpH = bmp.height.toFloat()
        // Fit-inside scale. A 4000×3000 bitmap in a 1080×1600 container gives min(0.27, 0.533) =
        // 0.27, shown as 1080×810 with top = (1600 − 810) / 2 = 395.
        val scale = min(containerW / bmpW, containerH / bmpH)
        val displayW = bmpW * scale
        val displayH = bmpH * scale
        val left = (containerW - displayW) / 2f
        val top = (containerH - displayH) / 2f
        imgDisplayLeft = left
        imgDisplayTop = top
        imgDisplayWidth = displayW
        imgDisplayHeight = displayH
        // 居中初始裁剪框
        val cropSz = min(displayW, displayH)
        cropSize = cropSz
        cropLeft = (displayW - cropSz) / 2f + left
        cropTop = (displayH - cropSz) / 2f + top
    }

    // Recompute the layout whenever the container size or the displayed bitmap changes
    LaunchedEffect(containerWidth, containerHeight, currentBitmap) {
        if (containerWidth > 0f && containerHeight > 0f && currentBitmap != null) {
            updateLayout(containerWidth, containerHeight, currentBitmap)
        }
    }

    // ══════════════ 旋转 ══════════════
    fun handleRotate() {
        val base = baseBitmap ?: return
        // Subtracting 90 turns the image counterclockwise, and adding 360 keeps the value
        // non-negative before the modulo: 0 → 270 → 180 → 90 → 0.
        rotationAngle = (rotationAngle - 90f + 360f) % 360f
        // Rotation always starts from the unrotated base bitmap with the absolute angle, so
        // repeated turns never rotate an already rotated copy.
        val rotated = ProfileCropEngine.rotateBitmap(base, rotationAngle)
        currentBitmap = rotated
        // Called directly so the crop box is re-centred on the rotated image right away, without
        // waiting for the effect keyed on currentBitmap.
        updateLayout(containerWidth, containerHeight, rotated)
    }

    // ══════════════ 确认裁剪 ══════════════
    fun handleConfirm() {
        val bmp = currentBitmap ?: return
        // Confirm does nothing until the layout has been computed at least once.
        if (cropSize <= 0f || imgDisplayWidth <= 0f) return

        val coords = ProfileCropEngine.calculateCropFromScreenCoords(
            bmpWidth = bmp.width, bmpHeight = bmp.height,
            imgDisplayLeft = imgDisplayLeft, imgDisplayTop = imgDisplayTop,
            imgDisplayWidth = imgDisplayWidth,
            cropLeft = cropLeft, cropTop = cropTop, cropSize = cropSize,
            outputSize = 1024
        )

        try {
            val result = ProfileCropEngine.create1to1SquareCrop(
                source = bmp, cropX = coords.srcX, cropY = coords.srcY,
                cropSize = coords.cropSize, outputSize = 1024
            )

            val dataUrl = ProfileCropEngine.encodeToDataUrl(result, 90)
            onConfirmCrop(result, dataUrl)
        } catch (e: Exception) {
            // On failure the error is only printed, onConfirmCrop is not called and the dialog
            // stays open.
            e.printStackTrace()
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
        // Back is ignored while an upload is running, the same as onDismissRequest above.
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
                cropContent(
                    minCropSizePx = minCropSizePx,
                    cornerHandleRadiusPx = cornerHandleRadiusPx,
                    edgeHandleRadiusPx = edgeHandleRadiusPx,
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
                    onUpdateContainerWidth = { containerWidth = it },
                    onUpdateContainerHeight = { containerHeight = it },
                    onUpdateCropLeft = { cropLeft = it },
                    onUpdateCropTop = { cropTop = it },
                    onUpdateCropSize = { cropSize = it },
                    onUpdateActiveHandle = { activeHandle = it },
                    onUpdateDragAnchor = { dragAnchorOffset = it },
                )
            }

            // 底部操作栏
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding(),
                color = Color.Black
            ) {
                surfaceContent(
                    isUploading = isUploading,
                    onDismiss = onDismiss,
                    onRotate = {
                        handleRotate()
                    },
                    onConfirm = { handleConfirm() },
                )
            }
        }
    }
}
