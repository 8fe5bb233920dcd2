/*
 * Puts the splash, sign-in and onboarding composables on a Robolectric activity and drives them
 * with the compose test rule, which finds nodes by their text. Sign-in goes through the Google
 * account picker intent: the test takes the started intent from the activity's shadow and returns
 * a result to it. The activity is built lazily on first use and torn down after each test. The
 * screens talk to the test server through a real AuthRepository.
 */
package com.dorleto.app.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dorleto.app.BackendTest
import com.dorleto.app.Peer
import com.dorleto.app.data.repository.AuthRepository
import com.dorleto.app.data.repository.AuthState
import com.dorleto.app.ui.splash.SplashScreen
import com.dorleto.app.ui.theme.StrangleTheme
import com.dorleto.stubserver.StubServer
import com.google.android.gms.auth.api.signin.GoogleSignIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Splash, sign-in through the Google Sign-In stand-in, and onboarding, against the stand-in back end. */
@RunWith(RobolectricTestRunner::class)
class AuthScreensTest : BackendTest() {
    /**
     * The empty rule owns no activity; content is set on the Robolectric one below.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Built on first use and taken through setup, so it is resumed before any content is set.
     */
    private val controller by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup() }
    private val activity get() = controller.get()

    @After
    fun closeActivity() {
        controller.pause().stop().destroy()
        // Runs whatever the teardown posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun `splash shows the brand and is done after a second`() {
        var done = false
        activity.setContent { StrangleTheme { SplashScreen(onDone = { done = true }) } }
        compose.onNodeWithText("Meet someone new").assertExists()
        // At 900 ms the callback has not fired and at 1,100 ms it has, so it fires between the
        // two.
        compose.mainClock.advanceTimeBy(900)
        assertFalse(done)
        compose.mainClock.advanceTimeBy(200)
        assertTrue(done)
    }

    @Test
    fun `a cancelled sign-in leaves no error, a chosen account signs a new user in for onboarding`() {
        val auth = AuthRepository(activity)
        var signedIn = false
        activity.setContent { StrangleTheme { AuthScreen(auth, onLoginSuccess = { signedIn = true }) } }

        compose.onNodeWithText("Continue with Google").performScrollTo().performClick()
        compose.waitForIdle()
        // The click must have started the account picker for a result.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GoogleSignIn.ACTION_ACCOUNT_PICKER, picker.intent.action)
        // A cancelled picker must neither sign in nor show any text containing failed.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        compose.waitForIdle()
        assertFalse(signedIn)
        assertTrue(compose.onAllNodesWithText("failed", substring = true).fetchSemanticsNodes().isEmpty())

        compose.onNodeWithText("Continue with Google").performScrollTo().performClick()
        compose.waitForIdle()
        val again = shadowOf(activity).nextStartedActivityForResult
        // Returns the chosen account's email, which the sign-in turns into a login of a new user.
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_OK, Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, "amy@example.org"))
        compose.waitUntil(30_000) { signedIn }
        // A new account leads to onboarding, not straight to Authenticated.
        assertEquals("amy@example.org", (auth.authState.value as AuthState.NeedsOnboarding).user.email)
    }

    @Test
    fun `onboarding refuses a taken username, then completes with a free one`() {
        // Another user holds ben_taken, so the first attempt must fail.
        Peer(server, "ben@example.org", username = "ben_taken")
        val auth = AuthRepository(activity)
        val user = runBlocking { auth.googleLogin(StubServer.idToken("cat@example.org")).getOrThrow().user }
        var done = false
        activity.setContent { StrangleTheme { GenderSelectScreen(auth, user, null, onBack = {}, onDone = { done = true }) } }

        compose.onNodeWithText("Female").performClick()
        compose.onNodeWithText("Username (optional)").performTextInput("ben_taken")
        compose.onNodeWithText("Enter STRANGLE").performScrollTo().performClick()
        // Failure shows a message containing Onboarding failed and does not call onDone.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Onboarding failed", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(done)

        // Finds the field by the text typed into it and replaces that text.
        compose.onNodeWithText("ben_taken").performTextReplacement("cat_free")
        compose.onNodeWithText("Enter STRANGLE").performScrollTo().performClick()
        compose.waitUntil(30_000) { done }
        val onboarded = (auth.authState.value as AuthState.Authenticated).user
        // The Female choice reaches the server as FEMALE.
        assertEquals("FEMALE", onboarded.gender.name)
        assertEquals("cat_free", onboarded.username)
    }
}
