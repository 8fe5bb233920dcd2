/*
 * Drives SettingsScreen end to end under Robolectric with the real auth and chat repositories
 * against the test back end. It covers username checks, avatar upload and removal, unblocking and
 * account deletion. Results are read from the server's own store through withStore, not from the
 * app. The image picker is replaced by an ActivityResultRegistry that answers at once with a given
 * Uri, so the crop dialog opens without any other activity.
 */
package com.dorleto.app.ui.settings

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import com.dorleto.app.BackendTest
import com.dorleto.app.Peer
import com.dorleto.app.data.repository.AuthRepository
import com.dorleto.app.data.repository.ChatRepository
import com.dorleto.app.data.repository.MatchingRepository
import com.dorleto.app.ui.theme.StrangleTheme
import com.dorleto.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The settings screen with the real repositories against the stand-in back end, on a screen tall enough for the account tab. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class SettingsScreenTest : BackendTest() {
    // Effects run on the test clock's thread (the main one), as they do on the main dispatcher in the app.
    @get:Rule val compose = createComposeRule(StandardTestDispatcher())

    private val auth by lazy { AuthRepository(context) }
    private val chat by lazy { ChatRepository(context) }
    private val email = "ann@example.org"

    /**
     * Reads the server's stored record under withStore on each call, so waits see the server's
     * current state rather than a copy held by the app.
     */
    private fun user(): com.dorleto.stubserver.User = server.withStore { it.userByEmail(email)!! }

    /** Signs the app's user in and shows the screen; the image picker answers with [picked]. */
    private fun show(picked: Uri? = null) {
        // Sign-in happens before setContent, so the screen loads as ann from its first
        // composition.
        runBlocking { auth.googleLogin(StubServer.idToken(email)).getOrThrow() }
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // Every launch is answered synchronously with picked; a null picked is handed back
                // as the result.
                dispatchResult(requestCode, picked)
            }
        }
        compose.setContent {
            // SettingsScreen's launchers register with whichever registry owner this composition
            // local provides, so they get the fake above.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                override val activityResultRegistry = registry
            }) {
                StrangleTheme { SettingsScreen(auth, chat, {}, {}) }
            }
        }
    }

    private fun waitForText(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `a taken username is refused and a free one is saved`() {
        Peer(server, "bob@example.org", username = "bob_night")
        show()

        // The field is cleared first so its text becomes exactly bob_night, because
        // performTextInput appends.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("bob_night")
        waitForText("Username is already taken")
        compose.onNodeWithText("Save Username").assertIsNotEnabled()

        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("ann_free")
        // The availability check runs asynchronously, so the test waits until Save is enabled
        // before checking the icon and clicking.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Save Username") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Available").assertExists()
        compose.onNodeWithText("Save Username").performClick()
        // Success is judged on the server's record, not on the screen.
        compose.waitUntil(30_000) { user().username == "ann_free" }
    }

    @Test
    fun `a picked photo is cropped to a square JPEG, uploaded, then removed`() {
        val photo = File(context.cacheDir, "photo.jpg")
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // The picture is a 400×300 red JPEG; the registry hands back its file Uri.
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        show(picked = Uri.fromFile(photo))

        compose.onNodeWithText("Upload 1:1 Photo").performClick()
        // Done stays disabled until the picked picture is loaded into the cropper.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Done") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Done").performClick()
        compose.waitUntil(30_000) { user().avatarUrl != null }
        // The upload key is the path segment after /uploads/ in the stored avatar URL.
        val stored = server.withStore { it.uploads.getValue(user().avatarUrl!!.substringAfter("/uploads/").substringBefore('/')) }
        val avatar = BitmapFactory.decodeByteArray(stored.bytes, 0, stored.bytes.size)
        assertEquals("image/jpeg", stored.contentType)
        // The stored avatar is 300×300, a square as tall as the 400×300 picture, sent without
        // further cropping or scaling.
        assertEquals(300 to 300, avatar.width to avatar.height)

        waitForText("Remove Photo")
        compose.onNodeWithText("Remove Photo").performClick()
        compose.waitUntil(30_000) { user().avatarUrl == null }

        // A panorama shown 320×16 px: its crop frame is its height, less than the least frame, and a
        // corner dragged outwards keeps it so.
        Bitmap.createBitmap(2000, 100, Bitmap.Config.ARGB_8888).let { b -> photo.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
        // The same file now holds the 2000×100 panorama, and the registry still returns its Uri.
        waitForText("Upload 1:1 Photo")
        compose.onNodeWithText("Upload 1:1 Photo").performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Done") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The crop dialog adds its own root, so the last root is taken as the cropper.
        val cropper = compose.onAllNodes(isRoot()).let { it[it.fetchSemanticsNodes().size - 1] }
        // The y is half the Cancel button's top, in root coordinates.
        val cropperMiddle = compose.onNodeWithText("Cancel").fetchSemanticsNode().boundsInRoot.top / 2
        // The drag starts 8 px right of and below that point and moves 40 px further out in five 8
        // px steps.
        cropper.performTouchInput { down(Offset(centerX + 8, cropperMiddle + 8)); repeat(5) { moveBy(Offset(8f, 8f)) }; up() }
        compose.onNodeWithText("Done").performClick()
        compose.waitUntil(30_000) { user().avatarUrl != null }
        // At 100 px wide the upload shows the frame stayed at the panorama's full 100 px height
        // despite the drag.
        assertEquals(100, server.withStore { it.uploads.getValue(user().avatarUrl!!.substringAfter("/uploads/").substringBefore('/')) }.bytes.let { BitmapFactory.decodeByteArray(it, 0, it.size).width })
        // The test ends only once the dialog has closed.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Done")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun `a blocked user is unblocked from the Blocked tab`() {
        val bob = Peer(server, "bob@example.org", username = "bob_night")
        show()
        // The block is made through a separate MatchingRepository after the screen is shown; the
        // Blocked tab then loads it from the server.
        runBlocking { MatchingRepository(context).blockUser(bob.id).getOrThrow() }

        compose.onNodeWithText("Blocked Users").performClick()
        waitForText("bob_night")
        compose.onNodeWithText("Unblock").performClick()
        // The unblock is checked on the server first, then the screen must show its empty-list
        // text.
        compose.waitUntil(30_000) { server.withStore { it.blocks.isEmpty() } }
        waitForText("You haven't blocked anyone.")
    }

    @Test
    fun `account deletion is requested, then cancelled`() {
        show()
        compose.onNodeWithText("Request Account Deletion").performClick()
        // Both the request and the cancel are judged by the server's deletionRequestedAt. Each is
        // followed by the button label the screen switches to.
        compose.waitUntil(30_000) { user().deletionRequestedAt != null }
        waitForText("Cancel Deletion")
        compose.onNodeWithText("Cancel Deletion").performClick()
        compose.waitUntil(30_000) { user().deletionRequestedAt == null }
        waitForText("Request Account Deletion")
    }
}
