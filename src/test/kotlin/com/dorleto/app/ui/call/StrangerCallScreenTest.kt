/*
 * Runs StrangerCallScreen under Robolectric as the signed-in user ann, while a second user, bob,
 * is a Peer with his own WebRtcCallManager and CallSignalingClient. Each test first pairs the two
 * through MatchingRepository and sets the screen as content. It then acts on the UI and checks the
 * result on bob's side: frames on his matching socket, events from his signalling, or records in
 * the server's store. Each Partner adds itself to partners, and hangUp disposes them, cancels the
 * shared IO scope and closes ann's matching socket. waitFor idles Compose before each check so
 * that effects and socket callbacks can move on.
 */
package com.dorleto.app.ui.call

import androidx.compose.runtime.remember
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso.pressBackUnconditionally
import com.dorleto.app.BackendTest
import com.dorleto.app.Peer
import com.dorleto.app.next
import com.dorleto.app.core.webrtc.CallSignalingClient
import com.dorleto.app.core.webrtc.WebRtcCallManager
import com.dorleto.app.data.model.PoolType
import com.dorleto.app.data.repository.AuthRepository
import com.dorleto.app.data.repository.MatchStatus
import com.dorleto.app.data.repository.MatchingRepository
import com.dorleto.app.ui.theme.StrangleTheme
import com.dorleto.stubserver.StubServer
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue

/** The stranger call screen of the app's user, in a call with a second user's phone, against the stand-in back end. */
@OptIn(ExperimentalTestApi::class)
// No screen-size qualifier: with one, a text field in a dialog never lets Compose idle under Robolectric
// (robolectric/robolectric#8460), and the report dialog has one.
@RunWith(RobolectricTestRunner::class)
class StrangerCallScreenTest : BackendTest() {
    // Effects resume on the main thread (as on the app's main dispatcher), so their toasts can show.
    @get:Rule val compose = createComposeRule(StandardTestDispatcher())

    /**
     * Built on first use; the screen and every repository call in a test share this one instance,
     * and hangUp closes its socket.
     */
    private val matching by lazy { MatchingRepository(context) }
    /**
     * SupervisorJob keeps one failed collector from cancelling the other; IO threads collect bob's
     * signalling flows so the main thread stays free for Compose.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set only by the screen's onBack; tests wait on it to see that the screen asked to leave.
     */
    private var ended = false
    /**
     * ann's user id from sign-in, used for the follow URL and for block lookups in the store.
     */
    private lateinit var me: String
    /**
     * Filled by Partner's init, so hangUp still reaches every call when a test fails partway
     * through.
     */
    private val partners = mutableListOf<Partner>()

    /** The second user: matching socket frames, and a call of its own (signalling with its own token, media). */
    private inner class Partner(val peer: Peer, val frames: LinkedBlockingQueue<JsonObject>) {
        // Property initializers run in order, so this MATCH_FOUND payload is read first; it
        // supplies the room, the call service URL and the initiator flag that the next two
        // properties use.
        private val session = frames.next("MATCH_FOUND")["payload"].asJsonObject
        // Signs in with bob's own token, so the server sees him signalling for himself and not as
        // ann.
        val signaling = CallSignalingClient(session["roomId"].asString, peer.token, session["callServiceWsUrl"].asString)
        // Its collectors start on the main thread, before it joins the room (else PEER_JOINED may pass unseen).
        val call = WebRtcCallManager(context, signaling, session["isInitiator"].asBoolean).also { compose.waitForIdle(); signaling.connect() }
        // Every reaction bob's signalling delivers is appended from an IO thread while waitFor
        // reads it on the test thread, hence the copy-on-write list.
        val reactions = CopyOnWriteArrayList<String>().also { list -> scope.launch { signaling.reactionEvents.collect { list += it } } }
        // Only whether a request arrived matters, so each element is Unit.
        val videoRequests = CopyOnWriteArrayList<Unit>().also { list -> scope.launch { signaling.videoRequestedEvents.collect { list += it } } }

        // Runs after all property initializers, so a Partner is registered only once its call
        // exists; if reading MATCH_FOUND fails, nothing is left to dispose.
        init { partners += this }
    }

    /** bob waits in the pool; the app's user starts matching, is paired with him and sees the call screen. */
    private fun meetPartner(): Partner {
        val bob = Peer(server, "bob@example.org", username = "bob_b")
        // Opened before bob enters the pool, so the MATCH_FOUND frame sent on pairing lands in
        // this queue; only the incoming queue is kept.
        val frames = bob.socket("ws/matching").second
        // bob waits first, so ann's startMatch below finds him and returns a session at once.
        bob.call("POST", "api/v1/matching/start", mapOf("poolType" to "GLOBAL"))
        val session = runBlocking {
            // googleLogin takes an id token made by StubServer; getOrThrow ends the test on a
            // failed login.
            me = AuthRepository(context).googleLogin(StubServer.idToken("ann@example.org")).getOrThrow().user.id
            matching.fetchMatchingAvailability()
            matching.connectSocket()
            // The !! relies on bob already being in the pool; a null session fails the test here.
            matching.startMatch(PoolType.GLOBAL).getOrThrow().session!!
        }
        // onBack only sets a flag; there is no navigation in the test.
        compose.setContent { StrangleTheme { StrangerCallScreen(session, matching, onBack = { ended = true }) } }
        compose.waitForIdle()
        // The Partner is built after the screen has composed, so bob joins the room once ann's
        // screen is already listening.
        return Partner(bob, frames)
    }

    /**
     * Collectors are cancelled first, then each partner call is disposed and its signalling
     * closed, then ann's matching socket.
     */
    @After
    fun hangUp() {
        scope.cancel()
        partners.forEach { it.call.dispose(); it.signaling.disconnect() }
        matching.disconnectSocket()
    }

    /** Waits up to 10 s, letting the UI settle between checks. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); condition() }

    /**
     * Exact text by default; with substring the text may be part of a longer label.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** The next socket frame of [type], waiting as [waitFor] does (the UI runs meanwhile). */
    private fun LinkedBlockingQueue<JsonObject>.await(type: String): JsonObject {
        var found: JsonObject? = null
        // Drains the queue and drops frames of other types until one matches. For example, with
        // [REACTION, MATCH_ENDED] queued, await("MATCH_ENDED") discards REACTION. An empty poll
        // breaks out and returns false, so waitFor idles and checks again.
        waitFor { while (found == null) found = (poll() ?: break).takeIf { it["type"].asString == type }; found != null }
        // Not null here, because waitFor returns only after found is set.
        return found!!
    }

    @Test
    fun `matched users both reach a connected call whose timer runs, and leaving ends the match for the partner`() {
        val bob = meetPartner()
        // The timer shows 00:00 once the screen is in the call.
        waitForText("00:00")
        waitFor { bob.call.callConnected.value }

        // Moves the Compose test clock by 3000 ms so the timer ticks without real waiting.
        compose.mainClock.advanceTimeBy(3_000)
        waitFor { compose.onAllNodes(hasText("00:00")).fetchSemanticsNodes().isEmpty() }
        // Once 00:00 is gone the timer reads 00:01 to 00:09, for example 00:03, which this prefix
        // matches.
        compose.onNodeWithText("00:0", substring = true).assertExists()

        compose.onNodeWithContentDescription("Leave").performClick()
        waitFor { ended }
        // The payload gives the reason the match ended for bob.
        assertEquals("USER_LEFT", bob.frames.await("MATCH_ENDED")["payload"].asString)
    }

    @Test
    fun `the call connects when the partner is in the room first and the screen's first frame is slow, and back leaves the match`() {
        // ann waits in the pool, so she makes the offer once bob joins; bob is in the room before her screen starts
        val peer = Peer(server, "bob@example.org", username = "bob_b")
        // Opened before bob starts matching so his MATCH_FOUND is captured.
        val frames = peer.socket("ws/matching").second
        val session = runBlocking {
            me = AuthRepository(context).googleLogin(StubServer.idToken("ann@example.org")).getOrThrow().user.id
            matching.fetchMatchingAvailability()
            matching.connectSocket()
            // ann is alone in the pool, so the result carries no session yet and is dropped; her
            // session comes from matchStatus once bob starts.
            matching.startMatch(PoolType.GLOBAL).getOrThrow()
            peer.call("POST", "api/v1/matching/start", mapOf("poolType" to "GLOBAL"))
            (matching.matchStatus.first { it is MatchStatus.Matched } as MatchStatus.Matched).session
        }
        // Built before setContent, so bob is in the room before ann's screen exists.
        val bob = Partner(peer, frames)
        // The remember block runs once in the first composition and blocks the main thread for a
        // second, so PEER_JOINED comes in before the screen's collectors run.
        compose.setContent {
            StrangleTheme { StrangerCallScreen(session, matching, onBack = { ended = true }) }
            remember { Thread.sleep(1_000) } // a slow frame: PEER_JOINED arrives before the main thread runs again
        }
        waitFor { bob.call.callConnected.value }
        waitForText("00:00")

        // System back goes through the screen's back handling and should leave the match just as
        // the Leave button does.
        pressBackUnconditionally()
        waitFor { ended }
        assertEquals("USER_LEFT", bob.frames.await("MATCH_ENDED")["payload"].asString)
    }

    @Test
    fun `a like and an accepted friend request reach the partner and make them friends, and reactions show on the other side`() {
        val bob = meetPartner()
        waitForText("00:00")

        compose.onNodeWithText("♡ Like").performClick()
        // The like reaches bob as a LIKE_RECEIVED frame whose text ends with the quoted phrase.
        assertTrue(bob.frames.await("LIKE_RECEIVED")["payload"].asString.endsWith("liked you!"))

        // bob follows ann over REST, and her screen then offers to accept.
        bob.peer.call("POST", "api/v1/users/$me/follow")
        waitForText("Accept")
        compose.onNodeWithText("Accept").performClick()
        // Awaited in this order because await drops the frames it skips; a MUTUAL_CONNECTION that
        // came first would be lost here.
        bob.frames.await("FOLLOW_RECEIVED")
        bob.frames.await("MUTUAL_CONNECTION")
        waitForText("Friends")
        // Accepting also sends this reaction over signalling to bob.
        waitFor { "Let's be friends" in bob.reactions }

        compose.onNodeWithText("🔥").performClick()
        waitFor { "🔥" in bob.reactions }
        // One emoji tap reaches bob twice: as a signalling reaction and as a REACTION frame on his
        // matching socket.
        assertEquals("🔥", bob.frames.await("REACTION")["payload"].asString)
        // bob's own reaction has to show up on ann's screen.
        bob.call.sendReaction("🎉")
        waitForText("🎉")
    }

    @Test
    fun `next pairs a waiting third user and tells the partner, and that one skipping starts a new search`() {
        val bob = meetPartner()
        // cat waits in the pool while ann is still with bob, so NEXT can pair ann with him.
        val cat = Peer(server, "cat@example.org", username = "cat_c")
        val catFrames = cat.socket("ws/matching").second
        cat.call("POST", "api/v1/matching/start", mapOf("poolType" to "GLOBAL"))

        compose.onNodeWithText("NEXT").performClick()
        // Pressing NEXT ends bob's match with the USER_NEXT reason.
        assertEquals("USER_NEXT", bob.frames.await("MATCH_ENDED")["payload"].asString)
        waitForText("cat_c")
        catFrames.await("MATCH_FOUND")

        // cat skips ann, and her screen goes back to searching.
        cat.call("POST", "api/v1/matching/skip")
        waitForText("Finding next match", substring = true)
        // ShadowToast holds the latest toast Robolectric recorded.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Finding next match..."))
    }

    @Test
    fun `a video request accepted turns both calls to video, and block from its menu ends the call`() {
        val bob = meetPartner()
        waitForText("00:00")

        compose.onNodeWithContentDescription("Request video").performClick()
        // Wait until ann's request has reached bob's signalling.
        waitFor { bob.videoRequests.isNotEmpty() }
        // bob sends a request back, which ann's screen shows as a prompt she can accept.
        bob.call.requestVideoConsent()
        waitForText("Accept")
        compose.onNodeWithText("Accept").performClick()
        // Accepting turns bob's call to video as well.
        waitFor { bob.call.isVideoActive.value }
        // This menu shows only once the call is in video mode.
        waitForText("☰")

        compose.onNodeWithText("☰").performClick()
        // Chooses the block item from that menu.
        compose.onNodeWithText("차단").performClick()
        waitFor { ended }
        assertEquals("BLOCKED", bob.frames.await("MATCH_ENDED")["payload"].asString)
        // The block is written to the server's store as well as ending the match.
        assertTrue(server.withStore { it.blocked(me, bob.peer.id) })
    }

    @Test
    fun `a report is filed with its category and note, blocks the partner and leaves`() {
        val bob = meetPartner()

        compose.onNodeWithContentDescription("Report").performClick()
        // Picks the fourth selectable option in the report dialog, index 3.
        compose.onAllNodes(isSelectable())[3].performClick() // Spam or scam
        // The note goes into the dialog's only text field.
        compose.onNode(hasSetTextAction()).performTextInput("rude")
        compose.onNodeWithText("Submit").performClick()

        waitFor { ended }
        val report = server.withStore { it.reports.single() }
        // The report names bob and the category of the option chosen.
        assertEquals(bob.peer.id to "SPAM", report["reportedUserId"] to report["category"])
        // The screen puts a fixed prefix before the typed note.
        assertEquals("reported during the voice call: rude", report["description"])
        // With the checkbox left as it is, filing a report also blocks bob.
        assertTrue(server.withStore { it.blocked(me, bob.peer.id) })
    }

    @Test
    fun `a report with Also block unticked leaves the partner unblocked`() {
        val bob = meetPartner()

        compose.onNodeWithContentDescription("Report").performClick()
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick) // Also block: below the small default screen
        compose.onNodeWithText("Submit").performClick()

        waitFor { ended }
        assertEquals(bob.peer.id, server.withStore { it.reports.single()["reportedUserId"] })
        // The report was filed, but clearing the checkbox means no block is stored.
        assertTrue(!server.withStore { it.blocked(me, bob.peer.id) })
    }
}
