/*
 * Tests DirectChatViewModel and the chat functions the screen uses, without the full screen, as
 * uma with her friend pat as a Peer. Every test calls openChat first. It signs in, makes them
 * friends, seeds history and connects the socket. It then builds the view model through a
 * ViewModelStore, which closeChat clears. The view model works on the main looper while the tests
 * run in runBlocking on the test thread, so until drives the looper between checks. The functions
 * are passed plain mutableStateOf holders for the screen's state, and tests read the results from
 * them and from pat's frames.
 */
package com.dorleto.app.ui.chat

import android.net.Uri
import android.os.Looper
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.dorleto.app.BackendTest
import com.dorleto.app.Peer
import com.dorleto.app.data.model.ChatMessage
import com.dorleto.app.data.model.MediaType
import com.dorleto.app.data.model.RetentionPolicy
import com.dorleto.app.data.model.UserProfile
import com.dorleto.app.data.repository.AuthRepository
import com.dorleto.app.data.repository.ChatRepository
import com.dorleto.app.next
import com.dorleto.app.ui.theme.StrangleTheme
import com.dorleto.stubserver.StubServer
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.LinkedBlockingQueue

/** The direct chat's view model and action pieces, joined as the screen joins them, against the stand-in back end. */
@RunWith(RobolectricTestRunner::class)
class DirectChatTest : BackendTest() {
    /**
     * Used only by the caption-row test, which needs real composition.
     */
    @get:Rule val compose = createComposeRule()
    /**
     * The store owns the view model; clearing it in closeChat cancels the view model's work.
     */
    private val viewModels = ViewModelStore()
    private lateinit var chat: ChatRepository
    private lateinit var me: UserProfile
    private lateinit var peer: Peer
    private lateinit var peerFrames: LinkedBlockingQueue<JsonObject>

    /** The app's user signed in and befriended with a peer; [history] is what the peer wrote before the chat opens. */
    private suspend fun openChat(vararg history: String): DirectChatViewModel {
        peer = Peer(server, "pat@example.org", username = "pat_7")
        me = AuthRepository(context).googleLogin(StubServer.idToken("uma@example.org")).getOrThrow().user
        server.withStore { it.befriend(me.id, peer.id) }
        history.forEach { peer.call("POST", "api/v1/chat/messages", mapOf("recipientId" to me.id, "content" to it)) }
        // pat's socket opens after the history is posted.
        peerFrames = peer.socket("ws/chat").second
        chat = ChatRepository(context)
        chat.connectWebSocket()
        // The view model is built only once the socket is connected.
        until("socket") { chat.isConnected.value }
        // The factory carries pat's id, uma's id and the repository; the provider returns one
        // instance per class in this store.
        val vm = ViewModelProvider(viewModels, DirectChatViewModelFactory(peer.id, me.id, chat))[DirectChatViewModel::class.java]
        // Both the message history and the retention setting must finish loading.
        until("history") { !vm.uiState.value.isLoading && !vm.uiState.value.isRetentionLoading }
        return vm
    }

    /** Runs the main looper (where the view model works) until [done], for up to 10 s. */
    private suspend fun until(what: String, done: () -> Boolean) {
        // until runs as a loop of its own, not through Compose.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            // Runs every task queued on the main looper, where the view model does its work.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Throws IllegalStateException naming what was awaited once time runs out.
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            // The delay lets other coroutines in the same runBlocking, such as a test's listener,
            // run between checks.
            delay(20)
        }
    }

    @After
    fun closeChat() {
        viewModels.clear()
        if (::chat.isInitialized) chat.disconnectWebSocket()
    }

    @Test
    fun `opening the chat loads its history`() = runBlocking {
        val vm = openChat("one", "two")
        // History arrives in the order pat posted it.
        assertEquals(listOf("one", "two"), vm.uiState.value.messages.map { it.content })
        // A new conversation starts with the 24-hour retention setting.
        assertEquals(RetentionPolicy.HOURS_24, vm.uiState.value.retentionPolicy)
    }

    @Test
    fun `a sent message replaces its optimistic row and reaches the friend, whose reply arrives live`() = runBlocking {
        val vm = openChat()
        // The holder starts from the loaded list, the way the screen keeps its message rows.
        val messages = mutableStateOf(vm.uiState.value.messages)
        val listener = launch {
            chat.incomingMessages.collect {
                // The list state and counters are fresh objects the test never reads; only
                // messages is checked.
                handleIncomingMessage(it, peer.id, me.id, LazyListState(), chat, messages, mutableStateOf(null), mutableIntStateOf(0), mutableIntStateOf(0))
            }
        }
        // An optimistic row with a local id, as the screen adds before sending.
        messages.value += ChatMessage("local-1", vm.conversationId, me.id, peer.id, "hello pat", sentAt = "2024-01-01T00:00:00Z")
        // Passing the same local id lets the send swap that row for the server's copy.
        sendDirectMessage(chat, peer.id, "hello pat", null, null, null, null, null, null, null, false, messages, "local-1")
        assertEquals("hello pat", peerFrames.next("MESSAGE_RECEIVED")["message"].asJsonObject["content"].asString)
        // One row is left, its id no longer local and present in the store.
        assertTrue(messages.value.single().id.let { !it.startsWith("local-") && server.withStore { s -> s.messages.containsKey(it) } })

        peer.call("POST", "api/v1/chat/messages", mapOf("recipientId" to me.id, "content" to "hi uma"))
        // The listener above puts pat's live reply into the holder.
        until("reply") { messages.value.size == 2 }
        assertEquals(listOf("hello pat", "hi uma"), messages.value.map { it.content })
        // runBlocking waits for its child coroutines, and the listener collects forever, so it
        // must be cancelled.
        listener.cancel()
    }

    @Test
    fun `keeping and unkeeping a message reaches the server and the friend`() = runBlocking {
        val vm = openChat("keep me")
        val id = vm.uiState.value.messages.single().id
        vm.saveMessage(id)
        assertEquals(id, peerFrames.next("MESSAGE_SAVED")["messageId"].asString)
        // The saved copy comes back with savedAt set.
        until("saved copy") { vm.uiState.value.messages.single().savedAt != null }
        assertEquals(me.id, vm.uiState.value.messages.single().savedByUserId)

        vm.unsaveMessage(id)
        assertEquals(id, peerFrames.next("MESSAGE_UNSAVED")["messageId"].asString)
        // isSaved is compared with false, so a null value would keep waiting.
        until("unsaved") { vm.uiState.value.messages.single().isSaved == false }
        assertEquals(false, server.withStore { it.messages.getValue(id).isSaved })
    }

    @Test
    fun `a failed keep puts the message back and says so`() = runBlocking {
        val vm = openChat("gone soon")
        val id = vm.uiState.value.messages.single().id
        // Removing the message from the store makes the server reject the keep.
        server.withStore { it.messages.remove(id) }
        vm.saveMessage(id)
        until("error") { vm.uiState.value.errorMessage != null }
        assertEquals("Failed to keep message in chat", vm.uiState.value.errorMessage)
        // The keep is rolled back on the row.
        assertEquals(false, vm.uiState.value.messages.single().isSaved)
    }

    @Test
    fun `after-viewing retention removes a read message when it expires`() = runBlocking {
        val vm = openChat("read me")
        val id = vm.uiState.value.messages.single().id
        // Expiry after viewing is cut to 200 ms.
        server.withStore { it.afterViewingMillis = 200 }
        // UNDISPATCHED subscribes right away, before the policy changes, so the expiry event
        // cannot be missed.
        val expired = async(start = CoroutineStart.UNDISPATCHED) { vm.expiredMessageEvent.first() }

        vm.updateRetentionPolicy(RetentionPolicy.AFTER_VIEWING)
        assertEquals("AFTER_VIEWING", peerFrames.next("RETENTION_POLICY_UPDATED")["retentionPolicy"].asString)
        // Waits until the view model treats the new policy as confirmed and the store holds it
        // too.
        until("retention saved") { vm.uiState.value.isRetentionAuthoritative && server.withStore { it.setting(vm.conversationId).retentionPolicy } == "AFTER_VIEWING" }
        // Reading pat's message starts its expiry under the new policy.
        chat.markRead(peer.id)
        until("expiry") { expired.isCompleted }
        assertEquals(id, expired.await())
        // The expired message is gone from the view model's list.
        assertEquals(emptyList<ChatMessage>(), vm.uiState.value.messages)
    }

    @Test
    fun `an edit and a delete for everyone reach the friend`() = runBlocking {
        openChat()
        val sent = chat.sendMessage(peer.id, "typo").getOrThrow()
        // Takes the receipt of the sent message off pat's queue before the edit.
        peerFrames.next("MESSAGE_RECEIVED")
        editDirectMessage(chat, peer.id, sent.id, "fixed")
        assertEquals("fixed", peerFrames.next("MESSAGE_EDITED")["message"].asJsonObject["content"].asString)
        deleteMessageForEveryone(chat, peer.id, sent.id)
        val deleted = peerFrames.next("MESSAGE_DELETED")
        assertEquals(sent.id, deleted["messageId"].asString)
        // A delete for everyone also sends the message back marked as deleted.
        assertTrue(deleted["message"].asJsonObject["isDeleted"].asBoolean)
    }

    @Test
    fun `an uploaded view-once image is sent with a URL that serves the uploaded bytes`() = runBlocking {
        openChat()
        // The same bytes are compared with what the media URL serves afterwards.
        val bytes = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        val file = File(context.cacheDir, "pic.png").apply { writeBytes(bytes) }
        val messages = mutableStateOf(emptyList<ChatMessage>())
        // Sends launched by the callback are kept so the test can wait for them.
        val sends = mutableListOf<Job>()
        // Uploads the pending item, then hands its URL and the view-once flag to onSendMessage.
        sendPendingMedia(
            context, chat,
            onSendMessage = { text, url, type, name, size, viewOnce, replyId, replyName, replyText ->
                sends += launch { sendDirectMessage(chat, peer.id, text, url, type, name, size, replyId, replyName, replyText, viewOnce, messages, "local-1") }
            },
            isUploadingMedia = mutableStateOf(false),
            pendingMediaList = mutableStateOf(listOf(PendingMediaItem(uri = Uri.fromFile(file), mediaType = MediaType.IMAGE, name = "pic.png"))),
            replyToMessage = mutableStateOf(null), captionText = mutableStateOf(""), isPendingViewOnce = mutableStateOf(true),
            currentUserId = me.id, friendUsername = "pat_7", activePendingIndex = mutableIntStateOf(0)
        )
        // Wait for every launched send before reading pat's frame.
        sends.joinAll()
        val received = peerFrames.next("MESSAGE_RECEIVED")["message"].asJsonObject
        assertEquals("IMAGE", received["mediaType"].asString)
        assertTrue(received["isViewOnce"].asBoolean)
        // Downloads the media URL from the frame and checks it serves the uploaded bytes.
        val served = OkHttpClient().newCall(Request.Builder().url(received["mediaUrl"].asString).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, served)
    }

    @Test
    fun `the caption row's send uploads the pending image and sends it with the caption`() {
        // runBlocking wraps only openChat; the Compose rule then drives the rest.
        runBlocking { openChat() }
        val item = PendingMediaItem(uri = Uri.fromFile(File(context.cacheDir, "cat.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }), mediaType = MediaType.IMAGE, name = "cat.png")
        val messages = mutableStateOf(emptyList<ChatMessage>())
        // The caption row builder returns a composable, which is called right away inside the
        // theme.
        compose.setContent {
            // The send runs in the composition's scope, as it would on the screen.
            val scope = rememberCoroutineScope()
            StrangleTheme {
                PendingMediaCaptionRow(
                    item, context, scope, chat,
                    onSendMessage = { text, url, type, name, size, viewOnce, replyId, replyName, replyText ->
                        scope.launch { sendDirectMessage(chat, peer.id, text, url, type, name, size, replyId, replyName, replyText, viewOnce, messages, "local-1") }
                    },
                    me.id, "pat_7", captionText = mutableStateOf("look"), isUploadingMedia = mutableStateOf(false),
                    isPendingViewOnce = mutableStateOf(false), pendingMediaList = mutableStateOf(listOf(item)),
                    replyToMessage = mutableStateOf(null), activePendingIndex = mutableIntStateOf(0)
                )()
            }
        }
        compose.onNodeWithContentDescription("Send").performClick()
        // The Send tap uploads the image, then sends it with the caption.
        compose.waitUntil(30_000) { peerFrames.any { it["type"].asString == "MESSAGE_RECEIVED" } }
        val received = peerFrames.first { it["type"].asString == "MESSAGE_RECEIVED" }["message"].asJsonObject
        assertEquals(listOf("look", "IMAGE", "cat.png"), listOf("content", "mediaType", "fileName").map { received[it].asString })
        // The media URL points at the server's base URL.
        assertTrue(received["mediaUrl"].asString.startsWith(server.baseUrl))
    }
}
