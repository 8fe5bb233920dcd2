/*
 * Runs the app's HTTP and WebSocket clients against a local MockWebServer. `setUp` starts the
 * server, points the global `ApiConfig` at its port through the custom LAN environment, and saves
 * a session token that the clients send. Each test either enqueues one-shot responses or installs
 * a dispatcher that answers every request, often a WebSocket upgrade whose listener runs on the
 * server side. Several tests repeat a double connect for 100 rounds, because a replaced socket's
 * late failure only rarely lands after its replacement opens. The chat client singleton is
 * disconnected in `tearDown`; tests using the matching or call client disconnect it themselves.
 */
package com.dorleto.app.core.network

import com.dorleto.app.core.auth.TokenManager
import com.dorleto.app.core.config.ApiConfig
import com.dorleto.app.core.config.AppEnvironment
import com.dorleto.app.core.util.AppLifecycleTracker
import com.dorleto.app.core.webrtc.CallSignalingClient
import com.dorleto.app.data.model.PoolType
import com.dorleto.app.data.repository.AuthRepository
import com.dorleto.app.data.repository.AuthState
import com.dorleto.app.data.repository.MatchStatus
import com.dorleto.app.data.repository.MatchingRepository
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The app's network code against a local server chosen through the server setting. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val server = MockWebServer()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The token store singleton the HTTP client reads from, so tokens saved or cleared here are
     * the ones requests carry.
     */
    private val tokens = TokenManager.getInstance(context)

    @Before
    fun setUp() {
        server.start()
        // Switches the global server setting to this test's port; every client URL below is built
        // from it.
        ApiConfig.setEnvironment(AppEnvironment.createCustomLan("127.0.0.1", server.port))
        // Every request and socket in these tests authenticates with this token.
        tokens.saveAuthToken("session-1")
    }

    @After
    fun tearDown() {
        ChatWebSocketClient.getInstance().disconnect()
        // The client drops its socket without waiting for the close handshake, which can outlast shutdown's wait.
        runCatching { server.shutdown() }
    }

    @Test
    fun `custom server gives http and ws urls for all three sockets`() {
        // The host is given with a scheme and trailing slash; the base URL still comes out as
        // scheme, host, port and one slash.
        val env = AppEnvironment.createCustomLan("http://127.0.0.1/", 9000)
        ApiConfig.setEnvironment(env)
        assertEquals("http://127.0.0.1:9000/", ApiConfig.httpBaseUrl)
        // Socket URLs swap to `ws` and pass the token as a query parameter; the call socket also
        // adds the room id.
        assertEquals("ws://127.0.0.1:9000/ws/chat?token=t", ApiConfig.getChatWsUrl("t"))
        assertEquals("ws://127.0.0.1:9000/ws/matching?token=t", ApiConfig.getMatchingWsUrl("t"))
        assertEquals("ws://127.0.0.1:9000/ws/call?token=t&roomId=r", ApiConfig.getCallWsUrl("t", "r"))
    }

    @Test
    fun `requests carry token and device id, and a 401 from users me clears the token`() {
        server.enqueue(MockResponse().setResponseCode(401).setBody("{}"))
        // The suspend call returns the Retrofit `Response` for a 401 instead of throwing, so its
        // code can be checked.
        val response = runBlocking { ApiClient.getInstance(context).service.getMyProfile() }
        val request = server.takeRequest()
        assertEquals(401, response.code())
        assertEquals("/api/v1/users/me", request.path)
        assertEquals("Bearer session-1", request.getHeader("Authorization"))
        // The device id is created or reused by the token store and must match the header sent.
        assertEquals(tokens.getOrCreateDeviceId(), request.getHeader("X-Device-Id"))
        assertEquals("application/json", request.getHeader("Accept"))
        // A 401 from the profile endpoint clears the saved token.
        assertNull(tokens.getAuthToken())
    }

    @Test
    fun `a 401 from another path keeps the token`() {
        server.enqueue(MockResponse().setResponseCode(401).setBody("{}"))
        // The same 401 from another endpoint must leave the token, so the clearing depends on the
        // path.
        runBlocking { ApiClient.getInstance(context).service.getMatchingAvailability() }
        assertEquals("session-1", tokens.getAuthToken())
    }

    @Test
    fun `chat socket turns inbound frames into its flows and sends outbound ones`() {
        val sent = LinkedBlockingQueue<String>()
        // On open the server first sends a bare "pong", a presence frame and a retention frame
        // with a null policy; the chat message after them must still arrive.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send("pong")
                webSocket.send("""{"type":"USER_PRESENCE","userId":"u2","status":"online","lastSeenAt":"t0"}""")
                webSocket.send("""{"type":"RETENTION_POLICY_UPDATED","conversationId":"c1","retentionPolicy":null}""")
                webSocket.send(
                    """{"type":"MESSAGE_RECEIVED","message":{"id":"m1","conversationId":"c1","senderId":"u2",
                    |"recipientId":"u1","content":"hi","sentAt":"t1"}}""".trimMargin()
                )
            }

            // Records every frame the client sends, for the check after `sendMessage`.
            override fun onMessage(webSocket: WebSocket, text: String) {
                sent.add(text)
            }
        }))
        // Puts the lifecycle tracker in the started state before the socket is opened.
        AppLifecycleTracker.onActivityStarted()
        val client = ChatWebSocketClient.getInstance()
        runBlocking {
            // Started undispatched so both collectors subscribe before `connect`; frames emitted
            // before a collector exists could be missed by a flow that does not replay them.
            val presence = async(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { client.userPresenceEvents.first() }
            val message = async(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { client.incomingMessages.first() }
            client.connect("session-1")
            withTimeout(30_000) {
                assertEquals("hi", message.await().content)
                // The presence status "online" must map to `isOnline`.
                assertTrue(presence.await().isOnline)
                client.isConnected.first { it }
            }
        }
        // The socket handshake carries the saved token in the query.
        assertEquals("/ws/chat?token=session-1", server.takeRequest().path)
        assertTrue(client.sendMessage("u2", "hello"))
        // Waits up to 10 s for the outgoing frame; `!!` fails the test if none came.
        val frame = sent.poll(10, TimeUnit.SECONDS)!!
        assertTrue(frame.contains("\"type\":\"SEND_MESSAGE\"") && frame.contains("\"recipientId\":\"u2\""))
    }

    @Test
    fun `a socket replaced while opening leaves the one that replaced it connected`() {
        // A dispatcher answers every handshake of every round, where an enqueued response would
        // serve only one.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {})
        }
        AppLifecycleTracker.onActivityStarted()
        val client = ChatWebSocketClient.getInstance()
        // As MainActivity's onStart and onResume after a drop. The replaced socket's failure comes after the new
        // socket opens only now and then (about 1 round in 50 on a 2-core machine), hence the many rounds.
        repeat(100) { round ->
            client.disconnect()
            // The second `connect` replaces the socket the first one is still opening.
            client.connect("session-1")
            client.connect("session-1")
            runBlocking { withTimeout(30_000) { client.isConnected.first { it } } }
            // Gives the replaced socket's failure time to land; it must not mark the client
            // disconnected or drop the new socket, so sending still succeeds.
            Thread.sleep(20)
            assertTrue("round $round", client.sendMessage("u2", "hello"))
        }
    }

    @Test
    fun `a saved session whose profile fails to load, with no user kept, goes to sign-in`() {
        // A 500 for the profile request made while checking the saved session.
        server.enqueue(MockResponse().setResponseCode(500).setBody("{}"))
        val auth = AuthRepository(context)
        runBlocking { auth.checkInitialSession() }
        // With no user kept locally, the failed load must lead to the signed-out state.
        assertEquals(AuthState.Unauthenticated, auth.authState.value)
    }

    @Test
    fun `chat frames that come back to back reach the app in their order`() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                // Sends 60 edit frames at once on open, with ids m0 to m59.
                override fun onOpen(webSocket: WebSocket, response: Response) =
                    repeat(60) { webSocket.send("""{"type":"MESSAGE_EDITED","message":{"id":"m$it","content":"edit $it"}}""") }
            })
        }
        AppLifecycleTracker.onActivityStarted()
        val client = ChatWebSocketClient.getInstance()
        // Subscribed undispatched before `connect` and takes exactly 60 edits; the ids must come
        // out in the order sent.
        val edits = CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) { client.editedMessages.take(60).toList() }
        client.connect("session-1")
        assertEquals(List(60) { "m$it" }, runBlocking { withTimeout(30_000) { edits.await() } }.map { it.id })
    }

    @Test
    fun `a matching frame with a field of the wrong kind crashes nothing, and a replaced matching socket leaves the new one connected`() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // `timeoutSeconds` is a string here; the frame after it must still be
                    // delivered.
                    webSocket.send("""{"type":"PARTNER_CONNECTION_UNSTABLE","payload":{"timeoutSeconds":"soon"}}""")
                    webSocket.send("""{"type":"PARTNER_CONNECTION_RESTORED"}""")
                }
            })
        }
        val client = MatchingWebSocketClient.getInstance()
        val restored = CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) { client.partnerConnectionRestoredEvents.first() }
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Swaps the default handler to collect exceptions thrown on any thread during the frames;
        // it is restored before asserting.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        client.connect("session-1")
        runBlocking { withTimeout(30_000) { restored.await() } }
        // The restored event may arrive before the earlier frame has finished being handled, so
        // crashes are collected a little longer.
        Thread.sleep(300) // the frames before it may still be in hand
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(emptyList<Throwable>(), crashes)

        // A new token while the last socket is still opening, as the chat socket's case above, many rounds.
        repeat(100) { round ->
            client.disconnect()
            client.connect("session-1")
            // A different token while the first socket is still opening replaces it; after the
            // pause the client must still report connected.
            client.connect("session-2")
            runBlocking { withTimeout(30_000) { client.isConnected.first { it } } }
            Thread.sleep(20)
            assertTrue("round $round", client.isConnected.value)
        }
        // `tearDown` only disconnects the chat client, so the matching client is closed here.
        client.disconnect()
    }

    @Test
    fun `a call socket replaced while opening leaves the one that replaced it connected`() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {})
        }
        // As the chat socket's case above: the replaced socket's failure lands after the new one opens only now and then.
        repeat(100) { round ->
            val client = CallSignalingClient("room-1", "session-1", server.url("/ws/call").toString().replace("http", "ws"))
            client.connect()
            // The second `connect` replaces the first socket while it is opening, as in the chat
            // case.
            client.connect()
            runBlocking { withTimeout(30_000) { client.isConnected.first { it } } }
            Thread.sleep(20)
            assertTrue("round $round", client.isConnected.value)
            // Closed each round so the next round's client starts alone.
            client.disconnect()
        }
    }

    @Test
    fun `a late waiting reply to start matching keeps the match the socket brought meanwhile`() {
        // Completed with the server side of the matching socket once it opens, so the start
        // handler can send on it.
        val matchingSocket = CompletableDeferred<WebSocket>()
        server.dispatcher = object : Dispatcher() {
            // Routes on the path without its query, since socket handshakes carry the token there.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path!!.substringBefore('?')) {
                "/ws/matching" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { matchingSocket.complete(webSocket) }
                })
                "/api/v1/matching/availability" -> MockResponse().setBody("""{"status":200,"data":{"enabled":true}}""")
                "/api/v1/matching/start" -> {
                    // Another user joins between this request and its answer: the socket's MATCH_FOUND comes first.
                    runBlocking { withTimeout(30_000) { matchingSocket.await() } }.send(
                        """{"type":"MATCH_FOUND","payload":{"matchId":"m1","roomId":"r1","peer":{"id":"u2","username":"bob"}}}""")
                    MockResponse().setHeadersDelay(500, TimeUnit.MILLISECONDS)
                        .setBody("""{"status":200,"data":{"status":"WAITING","queuePosition":1}}""")
                }
                else -> MockResponse().setResponseCode(404)
            }
        }
        AppLifecycleTracker.onActivityStarted()
        val matching = MatchingRepository(context)
        runBlocking {
            // Availability is fetched first and answered as enabled.
            matching.fetchMatchingAvailability()
            // `getOrThrow` fails the test if starting the match fails.
            matching.startMatch(PoolType.GLOBAL).getOrThrow()
        }
        // Closed before asserting so the socket does not outlive the test.
        matching.disconnectSocket()
        // The cast throws if the later WAITING reply replaced the match the socket delivered.
        assertEquals("m1", (matching.matchStatus.value as MatchStatus.Matched).session.matchId)
    }
}
