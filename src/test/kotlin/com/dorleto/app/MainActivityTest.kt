/*
 * Drives MainActivity under Robolectric against the in-process StubServer and checks what a user
 * meets at start-up: browser sign-in, a restored session, chat notifications, open-chat intents
 * and links, marketing pushes, a call answered from its notification, and the account-status
 * logout. AppStartTest holds the shared steps: savedSessionWithFriend seeds a signed-in account
 * and a befriended Peer, launch builds the activity from an intent, and tick and waitFor run the
 * main looper and compose clock until a condition holds. A test seeds its session before launch,
 * because friend is lateinit and launch is what restores the session. closeApp ends a live call
 * and tears the activity down before BackendTest closes the server.
 */
package com.dorleto.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dorleto.app.core.auth.TokenManager
import com.dorleto.app.core.config.ApiConfig
import com.dorleto.app.core.call.CallState
import com.dorleto.app.core.call.DirectCallController
import com.dorleto.app.core.fcm.StrangleFirebaseMessagingService
import com.dorleto.app.core.util.AppLifecycleTracker
import com.dorleto.app.core.notification.BadgeHelper
import com.dorleto.app.core.notification.NotificationHelper
import com.dorleto.app.data.repository.AuthRepository
import com.dorleto.app.data.repository.AuthState
import com.dorleto.app.data.repository.ChatRepository
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The app started as the launcher, a notification or a link starts it, on a phone's screen, against the stand-in back end. */
abstract class AppStartTest : BackendTest() {
    /**
     * Each concrete class supplies its own rule; AccountStatusCheckTest needs one bound to
     * Dispatchers.Main.
     */
    abstract val compose: ComposeTestRule
    /**
     * Stays null until launch, so closeApp does nothing for a test that never launched.
     */
    var app: ActivityController<MainActivity>? = null
    val activity get() = app!!.get()
    lateinit var friend: Peer
    /**
     * Read from the server's store on each access; the !! throws until that account has been
     * created.
     */
    val myId get() = server.withStore { it.userByEmail("ivy@example.org")!!.id }
    /**
     * Read fresh on each access from the shadowed NotificationManager, so it always reflects what
     * has been posted so far.
     */
    val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    val chatNotifications get() = notifications.filter { it.channelId == NotificationHelper.CHANNEL_CHAT_MESSAGES }
    /**
     * A missing extra comes out as the string "null", since toString is called on a nullable
     * CharSequence.
     */
    val Notification.titleAndText get() =
        extras.getCharSequence(Notification.EXTRA_TITLE).toString() to extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** ivy_2 signed in on an earlier run and befriended with pat_7. */
    fun savedSessionWithFriend() = runBlocking {
        // The friend logs in first, so its id exists for the invite below.
        friend = Peer(server, "pat@example.org", username = "pat_7")
        // Signing in through the app's own AuthRepository, rather than as a Peer, is what the
        // later launch restores as a saved session.
        AuthRepository(context).devLogin("ivy@example.org", "ivy_2", "FEMALE").getOrThrow()
        ChatRepository(context).sendInvite(targetUserId = friend.id, targetUsername = "pat_7")
        // single() throws unless exactly one invitation was received, so a missing or duplicated
        // invite fails here.
        val invitation = friend.call("GET", "api/v1/social/invitations").getAsJsonArray("received").single().asJsonObject
        // Accepting it as the friend makes the two accounts friends before the app starts.
        friend.call("POST", "api/v1/social/invitations/${invitation["id"].asString}/accept")
    }

    /**
     * Sent over REST as the friend; call throws on a non-2xx answer, so a refused message fails
     * the test here.
     */
    fun friendWrites(text: String) = friend.call("POST", "api/v1/chat/messages", mapOf("recipientId" to myId, "content" to text))

    /** Runs the main looper's due work (lifecycleScope's). */
    open fun tick() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits up to 30 s while the compose clock and the main looper run. */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) { tick(); condition() }

    /**
     * Needs a compose hierarchy to search, so use it only after launch.
     */
    fun waitForText(text: String) = waitFor { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Starts the app as the launcher does, or with the intent a notification or link sends. */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) {
        FirebaseApp.initializeApp(context) // on a phone Firebase's init provider does this; Robolectric runs no providers
        // Granted up front so the app finds microphone, camera and notification permission already
        // given.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        // setClass sends whatever action the intent carries to MainActivity; setup() runs create,
        // start and resume before app is set.
        app = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(context, MainActivity::class.java)).setup()
    }

    /** A push message handed to the app's messaging service, as Firebase hands it. */
    fun push(vararg data: Pair<String, String>) = Robolectric.setupService(StrangleFirebaseMessagingService::class.java)
        .onMessageReceived(RemoteMessage.Builder("app@fcm.googleapis.com").setData(mapOf(*data)).build())

    /**
     * JUnit runs this before BackendTest.stopBackend, so the call and activity close while the
     * server is still up.
     */
    @After
    fun closeApp() {
        // The call state lives outside the activity, so a call left open would carry into the next
        // test.
        if (DirectCallController.callState.value != CallState.IDLE) DirectCallController.endCall()
        app?.pause()?.stop()?.destroy()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class MainActivityTest : AppStartTest() {
    @get:Rule override val compose = createEmptyComposeRule()

    /**
     * Posts the email as the browser form would and returns the unfollowed redirect's Location,
     * the link the app is handed; the !! fails when no redirect comes.
     */
    private fun linkBack(page: String, email: String) = OkHttpClient.Builder().followRedirects(false).build().newCall(Request.Builder().url(page)
        .post(FormBody.Builder().add("email", email).build()).build()).execute().use { it.header("Location")!! }

    @Test
    fun `launched signed out it shows sign-in, and the browser's link back signs in to the main screen`() {
        // The account exists on the server, but the app holds no token for it, so it starts signed
        // out.
        Peer(server, "ivy@example.org", username = "ivy_2") // an account made on another phone
        launch()
        waitForText("Continue with Google")

        // A link back that this app's sign-in did not ask for is ignored.
        app!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(linkBack("${ApiConfig.httpBaseUrl}auth/google", "mal@example.org"))))
        // Runs the new intent's handling before the state is read.
        tick()
        assertEquals(AuthState.Unauthenticated, activity.authRepository.authState.value)
        // With no browser on the phone the sign-in says so.
        shadowOf(context).checkActivities(true)
        compose.onNodeWithText("Use secure browser redirect", substring = true).performClick()
        waitForText("No browser found to open the sign-in page")
        // Turned off again so the next click's intent is recorded rather than refused.
        shadowOf(context).checkActivities(false)

        compose.onNodeWithText("Use secure browser redirect", substring = true).performClick()
        var browser: Intent? = null
        // nextStartedActivity returns and removes the next recorded intent, null until the click
        // has started one.
        waitFor { browser = shadowOf(context).nextStartedActivity; browser != null }
        // Built from the page the app itself opened, so this link back answers a sign-in the app
        // asked for.
        app!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(linkBack(browser!!.data.toString(), "ivy@example.org"))))
        // Waits on the email, not just Authenticated, so it proves the account named in the link
        // was signed in.
        waitFor { (activity.authRepository.authState.value as? AuthState.Authenticated)?.user?.email == "ivy@example.org" }
        waitForText("Start Matching")
    }

    @Test
    fun `a new account signed in through the browser goes on to onboarding`() {
        launch()
        waitForText("Continue with Google")
        compose.onNodeWithText("Use secure browser redirect", substring = true).performClick()
        var browser: Intent? = null
        waitFor { browser = shadowOf(context).nextStartedActivity; browser != null }
        // This email has never been seen by the server, so the sign-in makes a new account.
        app!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(linkBack(browser!!.data.toString(), "new@example.org"))))
        waitForText("Enter STRANGLE")
    }

    @Test
    fun `a saved session is restored at launch, then the socket, unread badge and kept push token are set up`() {
        savedSessionWithFriend()
        // Two unread messages before launch are what make the badge count 2 below.
        friendWrites("hi"); friendWrites("still there?")
        // Kept only on the phone; the wait below proves launch sends it to the server's record of
        // the account.
        TokenManager.getInstance(context).saveFcmToken("kept-push-token")

        launch()
        waitFor { activity.authRepository.authState.value is AuthState.Authenticated }
        waitFor { activity.chatRepository.isConnected.value }
        waitFor { server.withStore { it.userByEmail("ivy@example.org")!!.fcmTokens.containsValue("kept-push-token") } }
        waitFor { BadgeHelper.getBadgeCount(context) == 2 }
    }

    @Test
    fun `a message arriving while the app is open is notified, except from the friend whose chat is open, whose notifications go`() {
        savedSessionWithFriend()
        launch()
        // Waits for both the socket and a non-empty connections list before the friend writes.
        waitFor { activity.chatRepository.isConnected.value && activity.chatRepository.connections.value.isNotEmpty() }

        friendWrites("are you in?")
        waitFor { chatNotifications.isNotEmpty() }
        // The title is the friend's username and the text the message itself.
        assertEquals("pat_7" to "are you in?", chatNotifications.single().titleAndText)

        activity.navigationScreen.value = Screen.Chat(friend.id, "pat_7")
        waitFor { NotificationHelper.activeChatFriendId == friend.id }
        // UNDISPATCHED starts collecting at once on this thread, so the flow is already subscribed
        // when the message is sent and cannot miss it.
        val arrived = CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) {
            activity.chatRepository.incomingMessages.first { it.content == "hello?" }
        }
        friendWrites("hello?")
        // Waiting for the message to arrive makes the empty check below meaningful rather than
        // merely early.
        waitFor { arrived.isCompleted }
        compose.waitForIdle()
        assertTrue(chatNotifications.isEmpty()) // opening the chat cleared its notification, and none came for it

        activity.navigationScreen.value = Screen.Main()
        waitFor { NotificationHelper.activeChatFriendId == null }
    }

    @Test
    fun `an open-chat intent and a chat link open that chat`() {
        savedSessionWithFriend()
        friendWrites("hi")
        // The same action and extra a chat notification's tap delivers.
        launch(Intent(NotificationHelper.ACTION_OPEN_CHAT).putExtra(NotificationHelper.EXTRA_FRIEND_ID, friend.id))
        waitFor { NotificationHelper.activeChatFriendId == friend.id }
        waitForText("hi")

        activity.navigationScreen.value = Screen.Main()
        waitFor { NotificationHelper.activeChatFriendId == null }
        // Delivered to the running activity, as a link opened while the app is up.
        app!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("strangle://chat/${friend.id}")))
        waitFor { NotificationHelper.activeChatFriendId == friend.id }
    }

    @Test
    fun `after a logout, the next account's chat with the same friend shows that account's messages only`() {
        savedSessionWithFriend()
        friendWrites("hi ivy")
        launch()
        activity.navigationScreen.value = Screen.Chat(friend.id, "pat_7")
        waitForText("hi ivy")
        activity.navigationScreen.value = Screen.Main()
        // Logout happens in the same activity, so anything it kept from the first account is still
        // there.
        activity.authRepository.logout()
        waitForText("Continue with Google")

        val zoe = runBlocking { activity.authRepository.devLogin("zoe@example.org", "zoe_4", "FEMALE").getOrThrow().user }
        // Made friends straight in the store, skipping the invitation steps.
        server.withStore { it.befriend(zoe.id, friend.id) }
        friend.call("POST", "api/v1/chat/messages", mapOf("recipientId" to zoe.id, "content" to "hi zoe"))
        waitForText("Start Matching")
        activity.navigationScreen.value = Screen.Chat(friend.id, "pat_7")
        waitForText("hi zoe")
        // No node may still show the first account's message in the same friend's chat.
        assertTrue(compose.onAllNodes(hasText("hi ivy")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun `a marketing broadcast's notification opens the tab its link names, also when it was asked for before`() {
        savedSessionWithFriend()
        launch()
        waitForText("Start Matching")
        // A local function, so the second tap comes after the tab was already opened once.
        fun tapMarketingNotice() {
            push("type" to "MARKETING_BROADCAST", "title" to "New this week", "body" to "Find people", "actionUrl" to "strangle://search")
            // Replays the intent held by the newest marketing notification's PendingIntent, as a
            // tap would.
            app!!.newIntent(shadowOf(notifications.last { it.channelId == NotificationHelper.CHANNEL_MARKETING }.contentIntent).savedIntent)
            waitForText("Search by username")
        }
        tapMarketingNotice()
        compose.onNodeWithText("Chats").performClick()
        // Confirms the Search tab was left, so the second tap has to open it again.
        waitFor { compose.onAllNodes(hasText("Search by username")).fetchSemanticsNodes().isEmpty() }
        tapMarketingNotice()
    }

    @Test
    fun `a call answered from its notification after a push starts the app and connects`() {
        savedSessionWithFriend()
        // Opened before the offer; its queue later receives the app's CALL_ANSWER.
        val (friendSocket, friendFrames) = friend.socket("ws/chat")
        // The friend sends a real offer over its chat socket, carrying a one-audio-track SDP.
        friendSocket.send(Gson().toJson(mapOf("type" to "CALL_OFFER", "recipientId" to myId, "callType" to "AUDIO",
            "sdp" to mapOf("type" to "offer", "sdp" to "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\na=msid:pat pat-audio\r\n"))))
        AppLifecycleTracker.onActivityStopped() // the app isn't running: the offer reaches it as a push
        push("type" to "CALL_OFFER", "callerId" to friend.id, "callerName" to "pat_7", "callType" to "AUDIO")
        // Fails unless exactly one notification is posted and it has exactly one Answer action.
        val answer = notifications.single().actions.single { it.title == "Answer" }

        // Starting the app with the Answer action's saved intent stands for tapping Answer.
        launch(shadowOf(answer.actionIntent).savedIntent)
        waitFor { DirectCallController.callState.value == CallState.CONNECTED }
        assertEquals(friend.id, DirectCallController.activeFriendId.value)
        // next waits up to 30 s; the answer's SDP must carry the offer's mid line, so it answers
        // this offer.
        assertTrue(friendFrames.next("CALL_ANSWER")["sdp"].toString().contains("a=mid:0"))
        assertTrue(notifications.none { it.channelId == NotificationHelper.CHANNEL_INCOMING_CALLS }) // nor is it posted again
        // Code 1000 is the WebSocket normal closure.
        friendSocket.close(1000, null)
    }
}

/** In its own class (so its own JVM): effects resume on the main thread as on a phone (the check toasts), whose clock follows real time. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class AccountStatusCheckTest : AppStartTest() {
    /**
     * Bound to Dispatchers.Main so effects resume on the main thread, where the toast is shown.
     */
    @get:Rule override val compose = createEmptyComposeRule(Dispatchers.Main)

    /**
     * Each waitFor poll sleeps 10 ms of real time and advances the looper 10 ms, keeping its clock
     * in step with real time.
     */
    override fun tick() { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }

    @Test
    fun `the account-status check logs out an account an admin deactivated`() {
        savedSessionWithFriend()
        launch()
        waitForText("Start Matching")

        server.markAccount("ivy@example.org", inactive = true)
        // Jumps the looper 6 s at once so the scheduled check comes due without waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)) // the first check
        waitFor { activity.authRepository.authState.value is AuthState.Unauthenticated }
        waitForText("Continue with Google")
        // The logout must also tell the user why.
        assertEquals("Your account has been deleted or deactivated by an admin.", ShadowToast.getTextOfLatestToast())
    }
}
