/*
 * Drives ChatRepository as the signed-in app user against the test server, with a second user
 * acting through REST calls and its own chat socket. The first test follows an invitation sent by
 * the app being accepted, then one received from a third user and cancelled before the app accepts
 * it. The second sends messages both ways and checks the history. Flows are awaited with first
 * under a 30 s timeout, and live events are subscribed before the socket connects.
 */
package com.dorleto.app.data.repository

import com.dorleto.app.BackendTest
import com.dorleto.app.Peer
import com.dorleto.app.next
import com.dorleto.stubserver.StubServer
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Invitations and messages through ChatRepository, with another user on the stand-in back end. */
@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest : BackendTest() {

    @Test
    fun `an invitation sent by one user and accepted by the other makes both connections, and invitations show live`() = runBlocking {
        val peer = Peer(server, "hal@example.org", username = "hal_9")
        val me = AuthRepository(context).googleLogin(StubServer.idToken("ivy@example.org")).getOrThrow().user
        val chat = ChatRepository(context)
        chat.connectWebSocket()
        // Waits for the socket before sending, so the accepted invitation's update reaches this
        // repository live.
        withTimeout(30_000) { chat.isConnected.first { it } }

        assertTrue(chat.sendInvite(targetUserId = peer.id, targetUsername = "hal_9").success)
        // The peer sees exactly one received invitation, with the app user as its sender.
        val invitation = peer.call("GET", "api/v1/social/invitations").getAsJsonArray("received").single().asJsonObject
        assertEquals(me.id, invitation["sender"].asJsonObject["id"].asString)
        peer.call("POST", "api/v1/social/invitations/${invitation["id"].asString}/accept")
        // The new connection shows on the connections flow without any reload once the peer
        // accepts over REST.
        assertEquals(peer.id, withTimeout(30_000) { chat.connections.first { it.isNotEmpty() } }.single().friend.id)

        // One sent to the app's user shows without a reload; accepting it once its sender cancelled drops its row.
        val kim = Peer(server, "kim@example.org", username = "kim_2")
        kim.call("POST", "api/v1/social/invitations", mapOf("targetUserId" to me.id))
        val received = withTimeout(30_000) { chat.receivedInvitations.first { it.isNotEmpty() } }.single()
        kim.call("POST", "api/v1/social/invitations/${received.id}/cancel")
        // The cancelled invitation can no longer be accepted, so no chat is ready, and the
        // repository drops it from receivedInvitations.
        assertFalse(chat.acceptConversationRequest(received).chatReady)
        assertTrue(chat.receivedInvitations.value.isEmpty())
        chat.disconnectWebSocket()
    }

    @Test
    fun `messages reach the other user live and stay in the history`() = runBlocking {
        val peer = Peer(server, "jon@example.org", username = "jon_1")
        val me = AuthRepository(context).googleLogin(StubServer.idToken("kim@example.org")).getOrThrow().user
        val chat = ChatRepository(context)
        // The two users become connected over REST alone, before any socket opens.
        chat.sendInvite(targetUserId = peer.id, targetUsername = "jon_1")
        val invitation = peer.call("GET", "api/v1/social/invitations").getAsJsonArray("received").single().asJsonObject
        peer.call("POST", "api/v1/social/invitations/${invitation["id"].asString}/accept")
        val (_, peerFrames) = peer.socket("ws/chat")

        // Subscribed, undispatched, before the socket connects, and filtered to the peer's
        // messages.
        val incoming = async(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { chat.incomingMessages.first { it.senderId == peer.id } }
        chat.connectWebSocket()
        withTimeout(30_000) { chat.isConnected.first { it } }

        val sent = chat.sendMessage(peer.id, "hello jon").getOrThrow()
        // The peer's socket receives the app's message as a MESSAGE_RECEIVED frame.
        assertEquals("hello jon", peerFrames.next("MESSAGE_RECEIVED")["message"].asJsonObject["content"].asString)
        // The reply goes out over REST and must reach the app through its socket.
        peer.call("POST", "api/v1/chat/messages", mapOf("recipientId" to me.id, "content" to "hi kim"))
        assertEquals("hi kim", withTimeout(30_000) { incoming.await() }.content)

        val history = chat.loadMessages(peer.id).getOrThrow()
        // The history holds exactly one message from the app user, the one sent above.
        assertEquals(listOf(sent.id), history.filter { it.senderId == me.id }.map { it.id })
        assertEquals(chat.getConversationId(peer.id), sent.conversationId)
        chat.disconnectWebSocket()
    }
}
