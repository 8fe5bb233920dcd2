/*
 * Drives MainScreen end to end under Robolectric: the real auth, matching and chat repositories
 * talk to the test back end from BackendTest (server), while Peer objects act as other users
 * through their own REST calls and sockets. Each test signs in with a StubServer id token, shows
 * one tab, clicks through it, and then waits on screen text, on the callbacks captured in session
 * and openedChat, on toasts or on the peer's view of the server. show returns a restart function
 * that switches users without a new rule.
 */
package com.dorleto.app.ui.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dorleto.app.BackendTest
import com.dorleto.app.Peer
import com.dorleto.app.core.auth.TokenManager
import com.dorleto.app.data.model.MatchSession
import com.dorleto.app.data.repository.AuthRepository
import com.dorleto.app.data.repository.AuthState
import com.dorleto.app.data.repository.ChatRepository
import com.dorleto.app.data.repository.MatchingRepository
import com.dorleto.app.next
import com.dorleto.app.ui.theme.StrangleTheme
import com.dorleto.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The main screen with the real repositories against the stand-in back end. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class MainScreenTest : BackendTest() {
    // Effects resume on the main thread (as on the app's main dispatcher), so their toasts can show.
    @get:Rule val compose = createComposeRule(StandardTestDispatcher())

    /**
     * The screen and the tests share the same repository objects, so state set directly (a sent
     * invite, a signed-in user) is what the screen sees. The reverse also holds, as with the
     * organization after verifying.
     */
    private val auth by lazy { AuthRepository(context) }
    private val matching by lazy { MatchingRepository(context) }
    private val chat by lazy { ChatRepository(context) }
    /**
     * These are written only by MainScreen's callbacks and polled by waitFor.
     */
    private var session: MatchSession? = null
    private var openedChat: Pair<String, String>? = null

    /**
     * getOrThrow makes a failed login fail the test. A later call replaces the signed-in user in
     * the same repository.
     */
    private fun signIn(email: String) = runBlocking { auth.googleLogin(StubServer.idToken(email)).getOrThrow().user }

    /** Shows MainScreen on [tab]; the returned function starts it again (fresh state, resume load). */
    private fun show(tab: MainTab): () -> Unit {
        // Bumping run changes the key, so Compose drops the old MainScreen with all its remembered
        // state and composes a new one, rerunning its load effects.
        var run by mutableIntStateOf(0)
        compose.setContent {
            StrangleTheme {
                key(run) { MainScreen(auth, matching, chat, tab, { session = it }, { id, name -> openedChat = id to name }, {}) }
            }
        }
        return { run++ }
    }

    /** Waits up to 10 s, letting the UI settle between checks. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); condition() }

    private fun waitForText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `a user found through search is invited, and the invitation accepted from Chats opens the chat`() {
        // bea_b contains the search text typed below, so search finds this peer.
        Peer(server, "bea@example.org", username = "bea_b")
        val ann = signIn("ann@example.org")
        val restart = show(MainTab.SEARCH)

        // onNode needs exactly one match, so the Search tab must show exactly one text field.
        compose.onNode(hasSetTextAction()).performTextInput("bea")
        waitForText("bea_b")
        compose.onNodeWithText("Connect").performClick()
        waitForText("Pending")

        // bea receives ann's invitation. Once the screen restarts as bea, Chats lists it with
        // Accept.
        signIn("bea@example.org")
        restart()
        compose.onNodeWithText("Chats").performClick()
        waitForText("Accept")
        compose.onNodeWithText("Accept").performClick()
        waitFor { openedChat != null }
        // The chat is opened with ann's id and username, the inviter's.
        assertEquals(ann.id to ann.username, openedChat)
    }

    @Test
    fun `cancelling a sent invitation from Chats cancels it and says so, and says when it could not`() {
        val peer = Peer(server, "hal@example.org", username = "hal_9")
        val other = Peer(server, "jay@example.org", username = "jay_1")
        signIn("ivy@example.org")
        // Both invitations exist before the screen loads, so Chats lists two Pending rows.
        runBlocking { listOf(peer to "hal_9", other to "jay_1").forEach { (p, name) -> chat.sendInvite(targetUserId = p.id, targetUsername = name) } }
        show(MainTab.CHATS)

        waitForText("@jay_1")
        // jay declines through his own calls while the screen still shows his row as Pending. The
        // cancel the screen sends next therefore meets an invitation that was already answered.
        val declined = other.call("GET", "api/v1/social/invitations").getAsJsonArray("received").single().asJsonObject["id"].asString
        other.call("POST", "api/v1/social/invitations/$declined/decline")
        // Two rows show Pending, so the match is narrowed to the clickable one beside @jay_1.
        compose.onNode(hasText("Pending") and hasClickAction() and hasAnySibling(hasText("@jay_1"))).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Could not cancel request" }

        compose.onNode(hasText("Pending") and hasClickAction() and hasAnySibling(hasText("@hal_9"))).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Request cancelled" }
        // The cancel was checked from hal's side: nothing is left in his received list.
        assertTrue(peer.call("GET", "api/v1/social/invitations").getAsJsonArray("received").isEmpty)
    }

    @Test
    fun `starting in the global pool pairs the user with a waiting one and opens the call`() {
        val peer = Peer(server, "fay@example.org")
        // The peer's matching socket is opened before it queues, so its MATCH_FOUND frame is
        // captured in peerFrames.
        val (_, peerFrames) = peer.socket("ws/matching")
        // fay waits in the GLOBAL pool first, so gus's start should pair with her at once.
        peer.call("POST", "api/v1/matching/start", mapOf("poolType" to "GLOBAL"))
        signIn("gus@example.org")
        show(MainTab.HOME)

        waitForText("Live now")
        compose.onNodeWithText("Start Matching").performClick()
        waitFor { session != null }
        assertEquals(peer.id, session!!.peer.id)
        // Both sides must get the same room: the app's session and the frame the peer received.
        assertEquals(session!!.roomId, peerFrames.next("MATCH_FOUND")["payload"].asJsonObject["roomId"].asString)
        // This closes the matching socket the repository opened.
        matching.disconnectSocket()
    }

    @Test
    fun `the campus pool refuses a webmail address, then verifies a campus email and offers matching`() {
        signIn("eve@example.org")
        show(MainTab.HOME)

        compose.onNodeWithText("Campus Pool").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("eve@gmail.com")
        compose.onNodeWithText("Verify").performClick()
        waitForText("No organization found", substring = true)

        // performTextInput appends, so the webmail text is cleared before the campus address is
        // typed.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("eve@mail.iitb.ac.in")
        compose.onNodeWithText("Verify").performClick()
        waitForText("Start Matching")
        // The organization name shown must be the one the repository now holds.
        compose.onNodeWithText(matching.myOrganization.value!!.name).assertExists()
    }

    @Test
    fun `logout from the menu ends the session`() {
        signIn("lea@example.org")
        show(MainTab.HOME)

        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Logout").performClick()
        // These checks run right after the click with no waiting, so logout must clear the state
        // and token synchronously.
        assertTrue(auth.authState.value is AuthState.Unauthenticated)
        assertNull(TokenManager.getInstance(context).getAuthToken())
    }
}
