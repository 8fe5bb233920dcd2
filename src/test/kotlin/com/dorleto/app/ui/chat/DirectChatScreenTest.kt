/*
 * Runs DirectChatScreen end to end as uma, with her friend pat as a Peer whose chat socket frames
 * collect in patFrames. Every test calls openChat first. It signs uma in, makes them friends,
 * seeds pat's history, and runs an optional setup step. It then connects ChatRepository's socket
 * and sets the screen with an ActivityResultRegistry that returns picked at once rather than
 * opening a system picker. Actions on the screen are checked through patGets or the server's
 * store. What pat does over REST or his socket is checked with see. type writes into the
 * RichContentEditText view found in the window, as a keyboard would.
 */
package com.dorleto.app.ui.chat

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import com.dorleto.app.BackendTest
import com.dorleto.app.Peer
import com.dorleto.app.core.call.CallState
import com.dorleto.app.core.call.DirectCallController
import com.dorleto.app.core.notification.NotificationHelper
import com.dorleto.app.data.model.UserProfile
import com.dorleto.app.data.repository.AuthRepository
import com.dorleto.app.data.repository.ChatRepository
import com.dorleto.app.next
import com.dorleto.app.ui.theme.StrangleTheme
import com.dorleto.stubserver.StubServer
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.LinkedBlockingQueue

/** The chat screen's jobs, driven through the screen against the stand-in back end; the friend is a [Peer]. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DirectChatScreenTest : BackendTest() {
    // Effects resume on the test thread (as on the app's main thread), not on the thread that ended a request.
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    /**
     * Created only in openChat, so closeChat checks isInitialized in case a test failed before it.
     */
    private lateinit var chat: ChatRepository
    /**
     * uma's full profile, passed to the screen both as her id and as the profile object.
     */
    private lateinit var me: UserProfile
    private lateinit var pat: Peer
    /**
     * patGets removes each frame it returns, so a frame is used only once; frames it skips stay
     * queued.
     */
    private lateinit var patFrames: LinkedBlockingQueue<JsonObject>
    /**
     * Set by the screen's back callback; the remove-then-block test resets it between its two
     * waits.
     */
    private var wentBack = false
    /** What the system pickers hand back when the screen launches one. */
    private var picked: List<Uri> = emptyList()

    /** Signs the app's user in, befriends pat (who wrote [history]) and opens their chat. */
    private fun openChat(vararg history: String, before: () -> Unit = {}) {
        // pat is created first so his id exists for the friendship and the history.
        pat = Peer(server, "pat@example.org", username = "pat_7")
        me = runBlocking { AuthRepository(context).googleLogin(StubServer.idToken("uma@example.org")).getOrThrow().user }
        // The friendship is written into the store directly rather than through friend requests.
        server.withStore { it.befriend(me.id, pat.id) }
        // History is posted over REST before uma's socket connects, so the screen can only get it
        // from its history load.
        history.forEach { pat.call("POST", "api/v1/chat/messages", mapOf("recipientId" to me.id, "content" to it)) }
        // Runs after sign-in and history but before either socket opens, for setup the screen must
        // find when it loads: messages of uma's own or a second friend.
        before()
        patFrames = pat.socket("ws/chat").second
        chat = ChatRepository(context)
        chat.connectWebSocket()
        // The screen is set only after uma's socket reports connected.
        compose.waitUntil(30_000) { chat.isConnected.value }
        val pickers = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    // Every launch, whatever its contract, gets picked back at once, so a test
                    // sets picked before tapping the picker.
                    dispatchResult(requestCode, picked)
                }
            }
        }
        compose.setContent {
            // Provided as the local owner, so launchers the screen registers go through the
            // registry above.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickers) {
                StrangleTheme { DirectChatScreen(pat.id, "pat_7", me.id, me, chat) { wentBack = true } }
            }
        }
        // Each seeded message must show before the test goes on.
        history.forEach(::see)
    }

    @After
    fun closeChat() {
        if (::chat.isInitialized) chat.disconnectWebSocket()
    }

    /**
     * runCatching turns a failed assertion into false so waitUntil tries again; onNodeWithText
     * also fails while more than one node has the text.
     */
    private fun see(text: String) = compose.waitUntil(30_000) { runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess }

    /** The first frame of [type] (and [match]) that pat's socket got, pumping the app meanwhile. */
    private fun patGets(type: String, match: (JsonObject) -> Boolean = { true }): JsonObject {
        // A frame must be of the given type and pass match; by default any frame of that type
        // passes.
        val wanted = { f: JsonObject -> f["type"].asString == type && match(f) }
        compose.waitUntil(30_000) { patFrames.any(wanted) }
        // Only the first matching frame is removed; earlier frames of other types stay for later
        // calls.
        return patFrames.first(wanted).also(patFrames::remove)
    }

    /** Types into the input bar's EditText, as the keyboard would. */
    private fun type(text: String) {
        // Depth-first search of the view tree for the first RichContentEditText; the !! below
        // fails the test if there is none.
        fun find(v: View): RichContentEditText? =
            v as? RichContentEditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Views are changed on the UI thread; setText triggers the view's text listeners, which is
        // how the TYPING frame in the first test arises.
        compose.runOnUiThread { find(compose.activity.window.decorView)!!.setText(text) }
        compose.waitForIdle()
    }

    /**
     * The button must be enabled, so a Send that is still disabled fails the lookup instead of
     * being clicked.
     */
    private fun send() = compose.onNode(hasContentDescription("Send") and isEnabled()).performClick()

    private fun menu(text: String) {
        // Opens the overflow menu, where item is then looked up by its text.
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText(text).performClick()
    }

    private fun longPress(text: String, item: String) {
        // A long press opens the message's action menu, then item is clicked.
        compose.onNodeWithText(text).performTouchInput { longClick() }
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun `a message is sent and one received live, with typing, presence and a reply`() {
        openChat("hi uma")
        // pat is shown online because his chat socket is open.
        see("Online")
        type("hello pat")
        // Typing alone sends a TYPING frame carrying uma's id.
        assertEquals(me.id, patGets("TYPING")["senderId"].asString)
        send()
        assertEquals("hello pat", patGets("MESSAGE_RECEIVED")["message"].asJsonObject["content"].asString)
        see("hello pat")

        // A second socket for pat sends TYPING to uma, so her screen shows the indicator.
        pat.socket("ws/chat").first.send("""{"type":"TYPING","recipientId":"${me.id}"}""")
        see("typing....")
        pat.call("POST", "api/v1/chat/messages", mapOf("recipientId" to me.id, "content" to "how are you?"))
        see("how are you?")

        // Reply quotes pat's message, so the next send carries the quote.
        longPress("how are you?", "Reply")
        type("fine")
        send()
        val reply = patGets("MESSAGE_RECEIVED") { it["message"].asJsonObject["content"].asString == "fine" }["message"].asJsonObject
        // The reply frame carries the quoted text and pat's username as well as the new content.
        assertEquals(listOf("fine", "how are you?", "pat_7"), listOf("content", "replyToContent", "replyToSenderName").map { reply[it].asString })
    }

    @Test
    fun `at the newest message, new ones from either side show at once and the chat stays read`() {
        // Twenty messages are seeded before the screen opens, so it loads a list long enough to
        // scroll.
        openChat { repeat(20) { pat.call("POST", "api/v1/chat/messages", mapOf("recipientId" to me.id, "content" to "old $it")) } }
        see("old 19")
        // assertIsDisplayed needs the row to be on screen, not just in the tree, so the list must
        // have followed it.
        fun shows(text: String) { see(text); compose.onNodeWithText(text).assertIsDisplayed() }
        listOf("a document", "new 1", "new 2").forEach { pat.call("POST", "api/v1/chat/messages", mapOf("recipientId" to me.id, "content" to it)); shows(it) }
        // While at the newest message, no unread banner appears.
        compose.onNodeWithText("unread message", substring = true).assertDoesNotExist()
        // Every message pat sent is marked READ in the store while the chat is open.
        compose.waitUntil(30_000) { server.withStore { s -> s.messages.values.filter { it.senderId == pat.id }.all { it.status == "READ" } } }
        // uma's own messages must likewise show on screen right away.
        listOf("mine 1", "mine 2").forEach { type(it); send(); shows(it) }
    }

    @Test
    fun `edits and deletes for everyone go both ways`() {
        lateinit var mine: String
        // uma's message is sent through a separate ChatRepository before the screen opens, and its
        // id is kept for the delete check.
        openChat("helo") { mine = runBlocking { ChatRepository(context).sendMessage(pat.id, "typo").getOrThrow().id } }
        see("typo")
        longPress("typo", "Edit")
        type("fixed")
        // The check mark confirms the edit made in the input bar.
        compose.onNodeWithText("✓").performClick()
        assertEquals("fixed", patGets("MESSAGE_EDITED")["message"].asJsonObject["content"].asString)
        see("fixed")
        longPress("fixed", "Delete")
        compose.onNodeWithText("Delete for everyone").performClick()
        // The delete frame names uma's message by id.
        assertEquals(mine, patGets("MESSAGE_DELETED")["messageId"].asString)
        see("This message was deleted")

        // pat's message id is read from the store, since pat's REST calls address it by id.
        val theirs = server.withStore { s -> s.messages.values.single { it.content == "helo" }.id }
        pat.call("PATCH", "api/v1/chat/messages/$theirs", mapOf("content" to "hello"))
        see("hello")
        pat.call("DELETE", "api/v1/chat/messages/$theirs")
        // Both the deleted message from uma and the one from pat now show the placeholder, so two
        // rows carry it.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("This message was deleted").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun `a picked image is sent from the pending media screen`() {
        openChat()
        // A three-byte file in the cache is set as the pick before Gallery is tapped.
        picked = listOf(Uri.fromFile(File(context.cacheDir, "cat.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }))
        compose.onNodeWithContentDescription("Attachments").performClick()
        compose.onNodeWithText("Gallery").performClick()
        // The pending media screen, with its Discard control, is up before sending.
        compose.onNodeWithContentDescription("Discard").assertExists()
        send()
        val sent = patGets("MESSAGE_RECEIVED")["message"].asJsonObject
        // The frame pat gets carries the media type and the file's name.
        assertEquals(listOf("IMAGE", "cat.png"), listOf("mediaType", "fileName").map { sent[it].asString })
        // The pending media screen closes once the image has been sent.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Discard").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Photo").assertExists()
    }

    @Test
    fun `a view-once photo opens once`() {
        openChat {
            // A view-once image with empty text content, its URL on the server's base URL.
            pat.call("POST", "api/v1/chat/messages", mapOf("recipientId" to me.id, "content" to "", "mediaUrl" to server.baseUrl + "x.png",
                "mediaType" to "IMAGE", "isViewOnce" to true))
        }
        see("① View once photo")
        Thread.sleep(1000); compose.waitForIdle() // the resync on connect lands first: later, it would list the photo unopened again
        compose.onNodeWithText("① View once photo").performClick()
        compose.onNodeWithContentDescription("View once photo").assertExists()
        // Opening the photo sends VIEW_ONCE_OPENED to pat and marks the message viewed in the
        // store.
        val opened = patGets("VIEW_ONCE_OPENED")["messageId"].asString
        assertTrue(server.withStore { it.messages.getValue(opened).isViewed })
        compose.onNodeWithContentDescription("Close").performClick()
        // After opening, the row reads as opened, and tapping it no longer opens the viewer.
        compose.onNodeWithText("① Opened").performClick()
        compose.onNodeWithContentDescription("View once photo").assertDoesNotExist()
    }

    @Test
    fun `a message is kept and the retention setting changed`() {
        openChat("keep me")
        longPress("keep me", "Keep in Chat")
        // Keeping the message sends MESSAGE_SAVED to pat, naming the kept message.
        val kept = patGets("MESSAGE_SAVED")["messageId"].asString
        assertEquals("keep me", server.withStore { it.messages.getValue(kept).content })
        // A Kept marker appears on the message row.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Kept").fetchSemanticsNodes().isNotEmpty() }

        // The menu label shows the current retention setting, here the 24-hour default.
        menu("Disappearing messages: 24 Hours")
        compose.onNodeWithText("Never").performClick()
        // Choosing Never sends the new setting to pat.
        assertEquals("NEVER", patGets("RETENTION_POLICY_UPDATED")["retentionPolicy"].asString)
    }

    @Test
    fun `a message is forwarded to another friend`() {
        lateinit var sam: Peer
        openChat("look at this") {
            // sam is added in setup so he is already a friend when the forward list loads.
            sam = Peer(server, "sam@example.org", username = "sam_3")
            server.withStore { it.befriend(me.id, sam.id) }
        }
        // sam's socket is opened only now, after openChat.
        val samFrames = sam.socket("ws/chat").second
        longPress("look at this", "Forward")
        // The click is retried until sam shows up in the forward list.
        compose.waitUntil(30_000) { runCatching { compose.onNodeWithText("@sam_3").performClick() }.isSuccess }
        compose.waitUntil(30_000) { samFrames.any { it["type"].asString == "MESSAGE_RECEIVED" } }
        assertEquals("look at this", samFrames.next("MESSAGE_RECEIVED")["message"].asJsonObject["content"].asString)
    }

    @Test
    fun `a friend is removed, then blocked, and the chat closes`() {
        openChat()
        // Removing a friend asks for confirmation, then closes the chat through the back callback.
        menu("Remove friend")
        compose.onNodeWithText("Remove").performClick()
        compose.waitUntil(30_000) { wentBack }
        assertTrue(!server.withStore { it.areFriends(me.id, pat.id) })

        // Reset so the next wait sees a new back call, not the one from removal.
        wentBack = false
        menu("Block")
        // The first Block is the menu item; this one confirms it in the dialog.
        compose.onNodeWithText("Block").performClick()
        compose.waitUntil(30_000) { wentBack }
        assertTrue(server.withStore { it.blocked(me.id, pat.id) })
    }

    @Test
    fun `a call started here and declined is logged as missed, also after an answered call from the friend`() {
        openChat("hi uma")
        // NotificationHelper is set up before DirectCallController, which uses uma's chat
        // repository for call signalling.
        NotificationHelper.init(context)
        DirectCallController.init(context, chat)
        // The controller's collectors run on the main looper, so it is idled before pat's offer is
        // sent.
        compose.waitForIdle() // its collectors start on the main looper
        val patSocket = pat.socket("ws/chat").first
        // Each call frame is a JSON map with its type, uma as recipient and any extra fields.
        fun patSends(type: String, vararg fields: Pair<String, Any>) = patSocket.send(Gson().toJson(mapOf("type" to type, "recipientId" to me.id, *fields)))
        // Idles before each check, so the controller's state changes get a chance to happen.
        fun until(state: CallState) = compose.waitUntil(30_000) { compose.waitForIdle(); DirectCallController.callState.value == state }
        // An audio offer with a minimal SDP, enough to put uma's controller into INCOMING.
        patSends("CALL_OFFER", "callType" to "AUDIO", "sdp" to mapOf("type" to "offer", "sdp" to "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\n"))
        until(CallState.INCOMING)
        DirectCallController.acceptCall()
        until(CallState.CONNECTED)
        repeat(4) { compose.mainClock.advanceTimeBy(500); compose.waitForIdle() } // the call lasts a while, and the screen sees it
        // pat ends the answered call, so the controller goes back to IDLE before uma calls.
        patSends("CALL_END")
        until(CallState.IDLE)

        // uma's call button sends an offer that pat receives.
        compose.onNodeWithContentDescription("Voice call").performClick()
        until(CallState.OUTGOING)
        patGets("CALL_OFFER")
        // pat declines, and the chat logs the call as missed.
        patSends("CALL_REJECT")
        see("📞 Missed voice call")
    }
}
