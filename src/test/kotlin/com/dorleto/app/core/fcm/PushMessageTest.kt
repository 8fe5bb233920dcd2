/*
 * Feeds data-only push payloads to the app's messaging service created by Robolectric and checks
 * the notifications it shows, their tap and full-screen intents, actions and the badge count.
 * Chat-message and call-offer pushes show nothing while the app counts as in the foreground, so
 * those tests push once, then mark the app stopped through `AppLifecycleTracker`, push again and
 * mark it started. The last test checks that a new token reaches the stub back end for the
 * signed-in user. Ringing is stopped after every test because a call push can start it.
 */
package com.dorleto.app.core.fcm

import android.app.Notification
import android.app.NotificationManager
import com.dorleto.app.BackendTest
import com.dorleto.app.core.call.CallRingtoneManager
import com.dorleto.app.core.notification.BadgeHelper
import com.dorleto.app.core.notification.NotificationHelper
import com.dorleto.app.core.util.AppLifecycleTracker
import com.dorleto.app.data.repository.AuthRepository
import com.dorleto.stubserver.StubServer
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Push messages handed to the app's messaging service, as Firebase hands them, reaching their notifications. */
@RunWith(RobolectricTestRunner::class)
class PushMessageTest : BackendTest() {
    /**
     * Created lazily on first use; each test instance gets its own service.
     */
    private val service by lazy { Robolectric.setupService(StrangleFirebaseMessagingService::class.java) }
    private val posted get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Builds a message with only a data map; every value is a string, as the data payload
     * requires.
     */
    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("app@fcm.googleapis.com").setData(mapOf(*data)).build())

    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @After
    fun stopRinging() = CallRingtoneManager.stopRinging()

    @Test
    fun `an accepted invitation is told in a chat notification that opens the chat`() {
        push("type" to "INVITATION_ACCEPTED", "partnerId" to "u-7", "partnerName" to "lena_3")

        val n = posted.single()
        assertEquals("lena_3", n.title)
        assertEquals("The request you sent to lena_3 is accepted! Start chatting.", n.text)
        // The tap intent is read back through its saved `Intent`: the open-chat action with the
        // partner's id as the friend extra.
        assertEquals(NotificationHelper.ACTION_OPEN_CHAT, shadowOf(n.contentIntent).savedIntent.action)
        assertEquals("u-7", shadowOf(n.contentIntent).savedIntent.getStringExtra(NotificationHelper.EXTRA_FRIEND_ID))
    }

    @Test
    fun `a chat message is notified with its badge only while the app is in the background`() {
        val message = arrayOf("type" to "CHAT_MESSAGE", "senderId" to "u-8", "senderName" to "max_2", "content" to "see you at 6", "badge" to "3")
        push(*message)
        // The first push arrives while the app is in the foreground and shows nothing.
        assertTrue(posted.isEmpty())

        AppLifecycleTracker.onActivityStopped()
        push(*message)
        // Marked started again so the tracker does not stay in the background for other tests.
        AppLifecycleTracker.onActivityStarted()
        val n = posted.single()
        assertEquals("max_2", n.title)
        assertEquals("see you at 6", n.text)
        // The badge count comes from the payload's `badge` value.
        assertEquals(3, BadgeHelper.getBadgeCount(context))
    }

    @Test
    fun `a call offer in the background rings with a full-screen incoming-call notification`() {
        val offer = arrayOf("type" to "CALL_OFFER", "callerId" to "u-9", "callerName" to "nia_4", "callType" to "VIDEO")
        push(*offer)
        assertTrue(posted.isEmpty())

        AppLifecycleTracker.onActivityStopped()
        push(*offer)
        AppLifecycleTracker.onActivityStarted()
        val n = posted.single()
        assertEquals("Incoming Video Call", n.title)
        assertEquals("nia_4 is calling you...", n.text)
        // The incoming-call action sits on the full-screen intent, not on the content intent.
        assertEquals(NotificationHelper.ACTION_INCOMING_CALL, shadowOf(n.fullScreenIntent).savedIntent.action)
        // The two actions must appear in this order.
        assertEquals(listOf("Decline", "Answer"), n.actions.map { it.title.toString() })
    }

    @Test
    fun `a marketing broadcast shows its title and body and opens its link`() {
        // The link is sent with spaces around it; the tap intent must carry it trimmed.
        push("type" to "MARKETING_BROADCAST", "title" to "Campus night", "body" to "Matching opens at 7", "actionUrl" to " strangle://explore ")

        val n = posted.single()
        assertEquals("Campus night", n.title)
        assertEquals("Matching opens at 7", n.text)
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(NotificationHelper.ACTION_MARKETING_BROADCAST, tap.action)
        assertEquals("strangle://explore", tap.getStringExtra(NotificationHelper.EXTRA_ACTION_URL))
    }

    @Test
    fun `a new push token is registered with the back end for the signed-in user`() {
        // Signing in first gives the back end a user to attach the token to.
        runBlocking { AuthRepository(context).googleLogin(StubServer.idToken("olga@example.org")).getOrThrow() }

        service.onNewToken("push-token-1")

        // Registration happens off the calling thread, so the store is polled every 20 ms until
        // the single user's tokens are exactly the new one, failing after 30 s.
        val end = System.currentTimeMillis() + 30_000
        while (server.withStore { s -> s.users.values.single().fcmTokens.values.toList() } != listOf("push-token-1")) {
            check(System.currentTimeMillis() < end) { "push token not registered" }
            Thread.sleep(20)
        }
    }
}
