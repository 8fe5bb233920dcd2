package com.dorleto.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Deterministic mathematics to compute square cropping boundaries,
 * cut and scale square Bitmaps, and encode them as JPEG data URLs.
 */
object ProfileCropEngine {

    data class CropCoordinates(
        val srcX: Int,
        val srcY: Int,
        val cropSize: Int,
        val targetDim: Int
    )

    /**
     * Loads the local asset, decodes it, rotates it via EXIF matrix rotation,
     * and downsamples it to limit memory use. Returns null on any failure.
     */
    fun loadNormalizedBitmap(
        context: Context,
        uri: Uri,
        maxWorkingDim: Int = 2048
    ): Bitmap? {
        try {
            // 1. Resolve EXIF rotation orientation offsets
            var rotationDegrees = 0f
            // Each step opens a fresh stream because a decode consumes its input. If this open
            // yields null, rotation stays 0 and the later opens decide the outcome.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                val exif = ExifInterface(inputStream)
                val orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
                // Mirrored and transposed orientations fall to 0, so no flip is applied.
                rotationDegrees = when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            }

            // 2. Query image resolution metadata without decoding pixels
            val boundsOpts = BitmapFactory.Options().apply {
                // With this set, decodeStream returns no pixels and only fills outWidth and
                // outHeight. If decoding fails they stay non-positive, which the check below
                // rejects.
                inJustDecodeBounds = true
            }
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                BitmapFactory.decodeStream(inputStream, null, boundsOpts)
            }

            val origWidth = boundsOpts.outWidth
            val origHeight = boundsOpts.outHeight
            if (origWidth <= 0 || origHeight <= 0) return null

            // 3. Compute power-of-two inSampleSize so the longest side stays below maxWorkingDim * 2
            var sampleSize = 1
            val maxSide = max(origWidth, origHeight)
            // Halves until one more halving would drop the longest side below maxWorkingDim, so
            // the decode stays under twice that limit. With maxSide 6000 and 2048, 3000 passes and
            // 1500 does not, giving sampleSize 2 and a longest side near 3000.
            while (maxSide / (sampleSize * 2) >= maxWorkingDim) {
                sampleSize *= 2
            }

            val decodeOpts = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }

            val decoded = context.contentResolver.openInputStream(uri)?.use { inputStream ->
                BitmapFactory.decodeStream(inputStream, null, decodeOpts)
            } ?: return null

            // 4. Rotate image matrix in memory if normalization is necessary
            if (rotationDegrees == 0f) return decoded

            val matrix = Matrix().apply { postRotate(rotationDegrees) }
            val rotated = Bitmap.createBitmap(
                decoded, 0, 0, decoded.width, decoded.height, matrix, true
            )
            // createBitmap may hand back the same instance. Recycling it in that case would return
            // an unusable bitmap.
            if (rotated != decoded) {
                decoded.recycle() // Free native pixel memory immediately
            }
            return rotated
        } catch (e: Exception) {
            // Every failure, including a missing or unreadable uri, reaches callers only as null.
            e.printStackTrace()
            return null
        }
    }

    /**
     * Creates a rotated copy of the bitmap entirely in memory; returns the bitmap itself for multiples of 360 degrees.
     */
    fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
        if (degrees % 360f == 0f) return bitmap
        val matrix = Matrix().apply { postRotate(degrees) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Compute pixel coordinates using pure mathematics in the bitmap coordinate plane.
     */
    fun calculateCropRect(
        width: Int,
        height: Int,
        zoom: Float,
        panX: Float,
        panY: Float,
        viewportSizePx: Float,
        maxResolution: Int = 1024
    ): CropCoordinates {
        val minDim = min(width, height)
        val safeZoom = max(1f, zoom)

        // 1. Base scale factor that makes the smallest side fit exactly inside the viewport
        val baseScale = viewportSizePx / minDim
        val totalScale = baseScale * safeZoom

        // 2. Determine the size of the square we need to extract from the original bitmap
        val srcSize = max(1, (viewportSizePx / totalScale).toInt())

        // 3. Constrain panX and panY offsets so the square viewport never exceeds the image boundaries
        val displayedW = width * totalScale
        val displayedH = height * totalScale

        // Half the overhang of the scaled image past the viewport. In that example it is (3000 -
        // 1000) / 2 = 1000 horizontally and (2000 - 1000) / 2 = 500 vertically.
        val maxPanX = max(0f, (displayedW - viewportSizePx) / 2f)
        val maxPanY = max(0f, (displayedH - viewportSizePx) / 2f)

        val clampedPanX = panX.coerceIn(-maxPanX, maxPanX)
        val clampedPanY = panY.coerceIn(-maxPanY, maxPanY)

        // 4. Convert clamped pan gestures into the center of our source crop window in pixels
        val centerSrcX = width / 2f - clampedPanX / totalScale
        val centerSrcY = height / 2f - clampedPanY / totalScale

        // 5. Extract square crop coordinates around the center pinpoint, applying safe bounding checks
        val srcX = (centerSrcX - srcSize / 2f).toInt().coerceIn(0, max(0, width - srcSize))
        val srcY = (centerSrcY - srcSize / 2f).toInt().coerceIn(0, max(0, height - srcSize))

        // Guarantee square constraints by taking the minimum axis overlap
        val finalSize = min(srcSize, min(width - srcX, height - srcY))
        // This throws IllegalArgumentException rather than returning an empty crop.
        require(finalSize > 0) { "Computed crop dimension must be positive" }

        val targetDim = min(finalSize, maxResolution)
        return CropCoordinates(srcX, srcY, finalSize, targetDim)
    }

    /**
     * Converts an on-screen square crop frame into bitmap pixel coordinates, keeping the result square.
     */
    fun calculateCropFromScreenCoords(
        bitmapWidth: Int,
        bitmapHeight: Int,
        imgDisplayLeft: Float,
        imgDisplayTop: Float,
        imgDisplayWidth: Float,
        imgDisplayHeight: Float = 0f, // Unused; the width-based scale applies to both axes
        cropLeft: Float,
        cropTop: Float,
        cropSize: Float,
        maxResolution: Int = 1024
    ): CropCoordinates {
        // Use a uniform scale factor along both axes
        val scale = bitmapWidth / imgDisplayWidth

        // Only the width sets the scale, so both axes assume the image is shown at its own aspect
        // ratio. A 2000 px wide bitmap shown 500 px wide gives scale 4, so a 200 px frame covers
        // 800 source pixels.
        val relX = (cropLeft - imgDisplayLeft) * scale
        val relY = (cropTop - imgDisplayTop) * scale
        val relSize = cropSize * scale

        // Clamping to width - 1 leaves at least one pixel for the size clamp below.
        val srcX = relX.roundToInt().coerceIn(0, bitmapWidth - 1)
        val srcY = relY.roundToInt().coerceIn(0, bitmapHeight - 1)

        // Enforce square extraction bounds by clamping width/height to the remaining space
        val calculatedSize = relSize.roundToInt().coerceIn(1, kotlin.math.min(bitmapWidth - srcX, bitmapHeight - srcY))
        val finalSize = kotlin.math.min(calculatedSize, kotlin.math.min(bitmapWidth - srcX, bitmapHeight - srcY))

        val targetDim = kotlin.math.min(finalSize, maxResolution)

        return CropCoordinates(srcX, srcY, finalSize, targetDim)
    }

    /**
     * Copies the crop region into a 1:1 square output bitmap, scaling it down to maxResolution if needed.
     * Validates the input coordinates and verifies the output is square.
     */
    fun create1to1SquareCrop(
        source: Bitmap,
        srcX: Int,
        srcY: Int,
        cropSize: Int,
        maxResolution: Int = 1024
    ): Bitmap {
        require(cropSize > 0 && srcX >= 0 && srcY >= 0) { "Invalid crop coordinates" }
        require(srcX + cropSize <= source.width && srcY + cropSize <= source.height) {
            "Crop rectangle exceeds source bitmap bounds"
        }

        // Extract the square region safely. For the whole of an immutable source this is the source
        // itself, which stays the caller's.
        val rawCrop = Bitmap.createBitmap(source, srcX, srcY, cropSize, cropSize)

        // Apply final scaling if target resolution is restricted
        val targetDim = min(cropSize, maxResolution)
        // Only downscales. Crops at or below maxResolution keep their pixel size.
        val finalSquare = if (cropSize > targetDim) {
            val scaled = Bitmap.createScaledBitmap(rawCrop, targetDim, targetDim, true)
            if (scaled != rawCrop && rawCrop !== source) {
                rawCrop.recycle()
            }
            scaled
        } else {
            rawCrop
        }

        require(finalSquare.width == finalSquare.height && finalSquare.width > 0) {
            "Crop output violated 1:1 invariant: ${finalSquare.width}x${finalSquare.height}"
        }
        return finalSquare
    }

    /**
     * Encodes the square bitmap into a JPEG data URL, rejecting non-square geometries.
     */
    fun encodeToDataUrl(bitmap: Bitmap, quality: Int = 90): String {
        require(bitmap.width == bitmap.height && bitmap.width > 0) {
            "Only 1:1 square bitmaps can be encoded as profile pictures"
        }
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
        val bytes = outputStream.toByteArray()
        // NO_WRAP keeps the data URL on one line with no embedded newlines.
        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return "data:image/jpeg;base64,$base64"
    }
}
