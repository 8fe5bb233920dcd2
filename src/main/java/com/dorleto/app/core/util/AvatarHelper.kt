package com.dorleto.app.core.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream

object AvatarHelper {
    
    /**
     * Checks if the provided avatar URL string represents a real profile picture
     * rather than an auto-generated default fallback (like a DiceBear avatar, initial marker, or placeholder).
     */
    fun isRealAvatar(avatarUrl: String?): Boolean {
        if (avatarUrl.isNullOrBlank()) return false
        val trimmed = avatarUrl.trim()
        // Values of two characters or fewer are rejected.
        if (trimmed.isEmpty() || trimmed.length <= 2) return false
        
        // Block known default/fallback patterns
        if (trimmed.contains("dicebear.com", ignoreCase = true)) return false
        if (trimmed.contains("ui-avatars.com", ignoreCase = true)) return false
        if (trimmed.contains("placeholder", ignoreCase = true)) return false
        if (trimmed.startsWith("initial:", ignoreCase = true)) return false
        if (trimmed.startsWith("system:", ignoreCase = true)) return false
        
        return true
    }

    /**
     * Resolves a raw Base64 data URI string or HTTP URL to an image model:
     * a decoded Bitmap, the raw decoded bytes, or a URL String.
     */
    fun resolveAvatarModel(avatarUrl: String?, highRes: Boolean = false): Any? {
        // Returns null for missing or default avatars; otherwise a Bitmap, ByteArray or String.
        if (!isRealAvatar(avatarUrl)) return null
        // isRealAvatar returned true, so avatarUrl is non-null here.
        val cleanUrl = avatarUrl!!.trim()

        // Enhance Google CDN avatar resolution if high-res is required
        val enhancedUrl = if (highRes && cleanUrl.contains("googleusercontent.com")) {
            // Every size token is replaced, e.g. "...=s96-c" becomes "...=s1024".
            cleanUrl.replace(Regex("=s\\d+(-c)?"), "=s1024")
        } else {
            cleanUrl
        }

        // Is it a Base64 Data URI?
        if (enhancedUrl.startsWith("data:", ignoreCase = true)) {
            return try {
                // Without a "base64," marker this is empty and the result is null.
                val base64Part = enhancedUrl.substringAfter("base64,", "")
                if (base64Part.isNotBlank()) {
                    val imageBytes = Base64.decode(base64Part, Base64.DEFAULT)
                    // Pre-decode into a Bitmap; fall back to the raw bytes if decoding fails
                    BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) ?: imageBytes
                } else {
                    null
                }
            } catch (e: Exception) {
                // Invalid Base64 in a data URI yields null, not the URI string.
                null
            }
        }

        // Is it a raw Base64 string? (Legacy or missing prefix)
        if (!enhancedUrl.startsWith("http://", ignoreCase = true) && !enhancedUrl.startsWith("https://", ignoreCase = true) && enhancedUrl.length > 200 && !enhancedUrl.contains(" ")) {
            try {
                val imageBytes = Base64.decode(enhancedUrl, Base64.DEFAULT)
                // Decoded successfully -> return the Bitmap, or the raw bytes if it can't be decoded as an image
                val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                return bitmap ?: imageBytes
            } catch (e: Exception) {
                // Not base64, return as normal string
            }
        }

        return enhancedUrl
    }

    /**
     * Helper to crop any arbitrary Bitmap to a square 1:1 aspect ratio,
     * downscale it to at most maxDim x maxDim, and return it as a JPEG Base64 data URL.
     */
    fun bitmapToDataUrl(originalBitmap: Bitmap, maxDim: Int = 1024, quality: Int = 90): String {
        // 1. Center Crop to Square 1:1
        val size = minOf(originalBitmap.width, originalBitmap.height)
        // Example: 1200x800 gives size 800, x = 200, y = 0.
        val x = (originalBitmap.width - size) / 2
        val y = (originalBitmap.height - size) / 2
        val croppedBitmap = Bitmap.createBitmap(originalBitmap, x, y, size, size)

        // 2. Resize to maxDim x maxDim using filtering
        val resizedBitmap = if (size > maxDim) {
            Bitmap.createScaledBitmap(croppedBitmap, maxDim, maxDim, true)
        } else {
            croppedBitmap
        }

        // 3. Resolution assertion strictly bound to the same ratios
        if (resizedBitmap.width != resizedBitmap.height || resizedBitmap.width <= 0) {
            throw IllegalArgumentException("Bitmap must be strictly 1:1 square")
        }

        // 4. Compress to JPEG
        val outputStream = ByteArrayOutputStream()
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
        val bytes = outputStream.toByteArray()
        // NO_WRAP keeps line breaks out of the data URL.
        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return "data:image/jpeg;base64,$base64"
    }
}
