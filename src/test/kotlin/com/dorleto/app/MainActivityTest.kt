package com.dorleto.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.dorleto.app.core.auth.TokenManager
import com.dorleto.app.core.notification.BadgeHelper
import com.dorleto.app.core.notification.NotificationHelper
import com.dorleto.app.data.repository.AuthRepository
import com.dorleto.app.data.repository.AuthState
import com.dorleto.app.data.repository.ChatRepository
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app started as the launcher starts it, with the session an earlier sign-in saved. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : BackendTest() {
    @get:Rule val compose = createEmptyComposeRule()
    private var app: ActivityScenario<MainActivity>? = null
    private lateinit var activity: MainActivity
    private lateinit var friend: Peer
    private val myId get() = server.withStore { it.userByEmail("ivy@example.org")!!.id }
    private val chatNotifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId == NotificationHelper.CHANNEL_CHAT_MESSAGES }
    private val Notification.titleAndText get() =
        extras.getCharSequence(Notification.EXTRA_TITLE).toString() to extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** ivy_2 signed in on an earlier run and befriended with pat_7. */
    private fun savedSessionWithFriend() = runBlocking {
        friend = Peer(server, "pat@example.org", username = "pat_7")
        AuthRepository(context).devLogin("ivy@example.org", "ivy_2", "FEMALE").getOrThrow()
        ChatRepository(context).sendInvite(targetUserId = friend.id, targetUsername = "pat_7")
        val invitation = friend.call("GET", "api/v1/social/invitations").getAsJsonArray("received").single().asJsonObject
        friend.call("POST", "api/v1/social/invitations/${invitation["id"].asString}/accept")
    }

    private fun friendWrites(text: String) = friend.call("POST", "api/v1/chat/messages", mapOf("recipientId" to myId, "content" to text))

    /** Waits up to 10 s while both the compose clock and the main looper (lifecycleScope's work) run. */
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun launch() {
        FirebaseApp.initializeApp(context) // on a phone Firebase's init provider does this; Robolectric runs no providers
        app = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    @After
    fun closeApp() {
        app?.close()
    }

    @Test
    fun `a saved session is restored at launch, then the socket, unread badge and kept push token are set up`() {
        savedSessionWithFriend()
        friendWrites("hi"); friendWrites("still there?")
        TokenManager.getInstance(context).saveFcmToken("kept-push-token")

        launch()
        waitFor { activity.authRepository.authState.value is AuthState.Authenticated }
        waitFor { activity.chatRepository.isConnected.value }
        waitFor { server.withStore { it.userByEmail("ivy@example.org")!!.fcmTokens.containsValue("kept-push-token") } }
        waitFor { BadgeHelper.getBadgeCount(context) == 2 }
    }

    @Test
    fun `a message arriving while the app is open is notified, except from the friend whose chat is open`() {
        savedSessionWithFriend()
        launch()
        waitFor { activity.chatRepository.isConnected.value && activity.chatRepository.connections.value.isNotEmpty() }

        friendWrites("are you in?")
        waitFor { chatNotifications.isNotEmpty() }
        assertEquals("pat_7" to "are you in?", chatNotifications.single().titleAndText)

        activity.navigationScreen.value = Screen.Chat(friend.id, "pat_7")
        waitFor { NotificationHelper.activeChatFriendId == friend.id }
        val arrived = CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) {
            activity.chatRepository.incomingMessages.first { it.content == "hello?" }
        }
        friendWrites("hello?")
        waitFor { arrived.isCompleted }
        compose.waitForIdle()
        assertEquals("pat_7" to "are you in?", chatNotifications.single().titleAndText)

        activity.navigationScreen.value = Screen.Main()
        waitFor { NotificationHelper.activeChatFriendId == null }
    }
}
