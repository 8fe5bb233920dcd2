/*
 * Exercises the profile-photo cropper's helpers under Robolectric on one made bitmap: mapping an
 * on-screen frame to bitmap pixels, cutting and shrinking a square, encoding it, rotating with
 * frame re-centring, and honouring EXIF on load. The first test chains its steps, so the mapped
 * coordinates feed the crop and the crop feeds the encoder. The second test drives handleRotate
 * through Compose state holders and reads back the angle, the bitmap and the frame after each
 * call.
 */
package com.dorleto.app.ui.components

import android.graphics.Bitmap
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The cropper's rules on a made bitmap: 400×300, red on its left half and blue on its right. */
@RunWith(RobolectricTestRunner::class)
class ProfileCropEngineTest {
    /**
     * The colour split at x 200 lets later checks tell, by colour alone, which part of the source
     * a crop came from.
     */
    private val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply {
        for (x in 0 until 400) for (y in 0 until 300) setPixel(x, y, if (x < 200) Color.RED else Color.BLUE)
    }

    @Test
    fun `a frame on screen becomes a square of bitmap pixels, scaled down to the limit and sent as a JPEG data URL`() {
        // Shown at half size from (10, 20): the 100 px frame at (60, 20) covers bitmap x 100..300.
        val coords = ProfileCropEngine.calculateCropFromScreenCoords(400, 300, 10f, 20f, 200f, cropLeft = 60f, cropTop = 20f, cropSize = 100f)
        // Half size means 0.5 shown px per bitmap px, so left (60 − 10) / 0.5 = 100, top (20 − 20)
        // / 0.5 = 0 and size 100 / 0.5 = 200. Likewise a left of 160 maps to x 300, where only 100
        // px remain.
        assertEquals(ProfileCropEngine.CropCoordinates(100, 0, 200, 200), coords)
        // A frame past the bitmap's edge shrinks to what is left.
        assertEquals(100, ProfileCropEngine.calculateCropFromScreenCoords(400, 300, 10f, 20f, 200f, cropLeft = 160f, cropTop = 20f, cropSize = 100f).cropSize)

        // The 200 px square at x 100..300 straddles the colour split, and 200 → 50 is a factor of
        // 4.
        val square = ProfileCropEngine.create1to1SquareCrop(bitmap, coords.srcX, coords.srcY, coords.cropSize, maxResolution = 50)
        assertEquals(50 to 50, square.width to square.height)
        // Result x 5 and x 45 map back to about source x 100 + 5·4 = 120 (red) and 100 + 45·4 =
        // 280 (blue). The > 200 threshold tolerates blur from filtering.
        assertTrue(Color.red(square.getPixel(5, 25)) > 200 && Color.blue(square.getPixel(45, 25)) > 200)
        // x 300 + 200 would reach x 500 on a 400 px bitmap, so a throw is expected rather than a
        // clamped crop.
        assertThrows(IllegalArgumentException::class.java) { ProfileCropEngine.create1to1SquareCrop(bitmap, 300, 0, 200) }
        // A whole square picture over the limit is scaled down, and the picture itself stays usable.
        val squarePicture = Bitmap.createBitmap(bitmap, 0, 0, 300, 300)
        // Here the region is the whole input, 300 → 50.
        assertEquals(50, ProfileCropEngine.create1to1SquareCrop(squarePicture, 0, 0, 300, maxResolution = 50).width)
        assertFalse(squarePicture.isRecycled)

        val dataUrl = ProfileCropEngine.encodeToDataUrl(square)
        assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"))
        val jpeg = Base64.decode(dataUrl.substringAfter(","), Base64.DEFAULT)
        // A JPEG starts with the marker bytes 0xFF 0xD8. Masking with 0xFF turns Kotlin's signed
        // Byte into 0..255.
        assertEquals(0xFF to 0xD8, (jpeg[0].toInt() and 0xFF) to (jpeg[1].toInt() and 0xFF))
        // The 50×50 square was accepted above, but the full 400×300 source is expected to throw.
        assertThrows(IllegalArgumentException::class.java) { ProfileCropEngine.encodeToDataUrl(bitmap) }
    }

    @Test
    fun `rotate turns the picture a quarter back from the original each time and re-centres the frame, and EXIF turns it on load`() {
        // base keeps the unrotated source and current the shown one; both start as the same
        // object.
        val base = mutableStateOf<Bitmap?>(bitmap)
        val current = mutableStateOf<Bitmap?>(bitmap)
        val angle = mutableFloatStateOf(0f)
        // All frame states start at 0, so the assertions only see what handleRotate wrote.
        val (left, top, width, height) = List(4) { mutableFloatStateOf(0f) }
        val (size, cropLeft, cropTop) = List(3) { mutableFloatStateOf(0f) }
        // The two 600f states are the 600×600 space the picture is fitted into, fresh on each
        // call.
        fun rotate() = handleRotate(base, angle, current, mutableFloatStateOf(600f), mutableFloatStateOf(600f), left, top, width, height, size, cropLeft, cropTop)

        rotate()
        // 0 − 90 wraps to 270.
        assertEquals(270f, angle.floatValue)
        assertEquals(300 to 400, current.value!!.width to current.value!!.height)
        // 300×400 fitted in 600×600 is 450×600 from x 75; the frame is its full width, centred.
        assertEquals(listOf(75f, 0f, 450f, 600f), listOf(left, top, width, height).map { it.floatValue })
        // Worked: size is the fitted width, 450; the frame sits at 75 + (450 − 450) / 2 = 75
        // across and (600 − 450) / 2 = 75 down.
        assertEquals(listOf(450f, 75f, 75f), listOf(size, cropLeft, cropTop).map { it.floatValue })
        repeat(3) { rotate() }
        assertEquals(0f, angle.floatValue)
        // After four turns the angle is 0 again, and the very same base object is expected back,
        // not a rotated copy.
        assertSame(bitmap, current.value)

        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "turned.jpg")
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // saveAttributes rewrites the orientation tag into the JPEG file in place.
        ExifInterface(photo.absolutePath).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        val loaded = ProfileCropEngine.loadNormalizedBitmap(RuntimeEnvironment.getApplication(), Uri.fromFile(photo))!!
        // A 90° tag on a 400×300 image is expected to load as 300×400.
        assertEquals(300 to 400, loaded.width to loaded.height)
    }
}
