/*
 * Hosts the app's Compose UI and turns what reaches the activity from outside into state the UI
 * can read. Notification taps, chat deep links, call-action buttons, marketing clicks and the
 * browser sign-in return are all sent through handleIntent. Chat and tab routing is published on
 * pendingChatTarget and navigationScreen. Call answers wait on DirectCallController's call state,
 * and sign-in results go to AuthRepository. onCreate must build the repositories and singletons
 * before handling the first intent. The later lifecycle callbacks connect and drop the chat and
 * matching sockets, guarded by isInitialized checks.
 */
package com.dorleto.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.dorleto.app.core.call.CallState
import com.dorleto.app.core.call.DirectCallController
import com.dorleto.app.core.logging.StrangleLogger
import com.dorleto.app.core.notification.NotificationHelper
import com.dorleto.app.core.sound.AppSoundManager
import com.dorleto.app.data.repository.AuthRepository
import com.dorleto.app.data.repository.AuthState
import com.dorleto.app.data.repository.ChatRepository
import com.dorleto.app.data.repository.MatchingRepository
import com.dorleto.app.ui.main.MainTab
import com.dorleto.app.ui.theme.StrangleTheme
import com.dorleto.app.ui.theme.ThemeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate. Every lifecycle callback and handleIntent checks isInitialized on
     * these before use.
     */
    lateinit var authRepository: AuthRepository
    lateinit var matchingRepository: MatchingRepository
    lateinit var chatRepository: ChatRepository
    val webSocketService = WebSocketService(this)
    
    // Pending chat target opened from outside, e.g. by a notification
    val pendingChatTarget = MutableStateFlow<Pair<String, String>?>(null)
    
    // Screen requested by incoming intents
    val navigationScreen = MutableStateFlow<Screen?>(null)

    /**
     * Registered as a property initializer so it exists before the activity starts. The result is
     * only logged, and nothing else reacts to a denial.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val micGranted = permissions[Manifest.permission.RECORD_AUDIO] ?: false
        val cameraGranted = permissions[Manifest.permission.CAMERA] ?: false
        // Below API 33 notifications need no runtime grant, so they are logged as granted.
        val notifGranted = if (Build.VERSION.SDK_INT >= 33) {
            permissions[Manifest.permission.POST_NOTIFICATIONS] ?: false
        } else {
            true
        }
        StrangleLogger.i("STRANGLE_CALL", "Permissions: Mic=$micGranted, Cam=$cameraGranted, Notif=$notifGranted")
    }

    /**
     * The order matters: repositories and DirectCallController are set up before handleIntent
     * runs, because the open-chat branch reads chatRepository.connections. The permission request
     * comes before the UI is composed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Wake screen and show on top of the lock screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }

        // Initialize ThemeManager & Notifications
        ThemeManager.init(this)
        NotificationHelper.init(this)
        
        // Initialize AppSounds
        AppSoundManager.init(this)

        authRepository = AuthRepository(this)
        matchingRepository = MatchingRepository(this)
        chatRepository = ChatRepository(this)
        
        // Initialize DirectCallController with repository
        DirectCallController.init(this, chatRepository)

        // Process intent if present
        handleIntent(intent)

        // Request dynamic permissions if needed
        requestCallPermissions()

        // The dark theme is re-resolved on each composition from ThemeManager's stored choice,
        // with the system setting passed in as input.
        setContent {
            val systemDark = isSystemInDarkTheme()
            val localContext = LocalContext.current
            val actualDarkTheme = ThemeManager.resolveDarkTheme(localContext, systemDark)

            StrangleTheme(darkTheme = actualDarkTheme) {
                MainActivityContent(this@MainActivity)()
            }
        }
    }

    /**
     * setIntent makes later getIntent calls return this intent rather than the one that first
     * launched the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        // The deep link strangle://chat/<friend id> opens that chat as ACTION_OPEN_CHAT does.
        val action = (if (intent.action == Intent.ACTION_VIEW && intent.data?.host == "chat") NotificationHelper.ACTION_OPEN_CHAT else intent.action) ?: return
        
        when (action) {
            NotificationHelper.ACTION_INCOMING_CALL -> {
                // Nothing more to do: the call overlay shows while the friend's call rings.
            }
            "com.dorleto.app.ACTION_ACCEPT_CALL" -> {
                whenCallRings(intent) { DirectCallController.acceptCall() }
            }
            "com.dorleto.app.ACTION_DECLINE_CALL" -> {
                whenCallRings(intent) { DirectCallController.declineCall() }
            }
            "com.dorleto.app.ACTION_OPEN_CHAT" -> {
                var friendId = intent.getStringExtra("extra_friend_id")
                if (friendId.isNullOrBlank() && intent.data != null) {
                    friendId = intent.data?.lastPathSegment
                }
                // "Friend" marks a missing name, so the code tries to replace it with the username
                // from the loaded connections. If no connection matches, "Friend" stays.
                var friendName = intent.getStringExtra("extra_friend_name") ?: "Friend"
                if (!friendId.isNullOrBlank()) {
                    // Also checked on onNewIntent, where the repository is already set, so the
                    // check mainly matters for calls made before onCreate assigns it.
                    if (::chatRepository.isInitialized && (friendName == "Friend" || friendName.isBlank())) {
                        val conn = chatRepository.connections.value.find { it.friend.id == friendId }
                        conn?.friend?.username?.let { friendName = it }
                    }
                    StrangleLogger.i("STRANGLE_CHAT", "handleIntent: Routing chat to $friendId ($friendName)")
                    // Both flows are set: pendingChatTarget carries the (id, name) pair, and
                    // navigationScreen asks for the chat screen itself.
                    pendingChatTarget.value = Pair(friendId, friendName)
                    navigationScreen.value = Screen.Chat(friendId, friendName)
                }
            }
            "com.dorleto.app.ACTION_MARKETING_BROADCAST" -> {
                // The extra is preferred over the intent's data URI.
                val bodyUrl = intent.getStringExtra("extra_action_url") ?: intent.data?.toString()
                StrangleLogger.i("STRANGLE_CHAT", "handleIntent: Marketing broadcast clicked with url=$bodyUrl")
                if (bodyUrl != null) {
                    // Checks run in order and the first match wins. A URL containing both "chat"
                    // and "settings" goes to CHATS, and one ending in "/Explore" matches "explore"
                    // after lowercasing and goes to SEARCH.
                    val urlLower = bodyUrl.lowercase()
                    if (urlLower.contains("chat")) {
                        navigationScreen.value = Screen.Main(MainTab.CHATS)
                    } else if (urlLower.contains("explore") || urlLower.contains("search")) {
                        navigationScreen.value = Screen.Main(MainTab.SEARCH)
                    } else if (urlLower.contains("profile") || urlLower.contains("settings")) {
                        navigationScreen.value = Screen.Main(MainTab.PROFILE)
                    } else {
                        navigationScreen.value = Screen.Main(MainTab.HOME)
                    }
                } else {
                    navigationScreen.value = Screen.Main(MainTab.HOME)
                }
            }
            Intent.ACTION_VIEW -> {
                val data = intent.data
                // A session is taken only from the browser sign-in this app opened, once; a link from
                // anywhere else is ignored.
                if (data != null && data.scheme == "strangle" && data.host == "auth" && AuthRepository.webSignInStarted) {
                    // The flag is cleared before the tokens are read, so even a link carrying no
                    // token uses up the sign-in.
                    AuthRepository.webSignInStarted = false
                    val token = data.getQueryParameter("token")
                    val idToken = data.getQueryParameter("idToken")
                    val userJson = data.getQueryParameter("user")
                    
                    StrangleLogger.i("STRANGLE_AUTH", "Google OAuth deep link received: hasToken=${!token.isNullOrBlank()}, hasIdToken=${!idToken.isNullOrBlank()}")
                    
                    // A session token is preferred over a Google id token. If neither is present,
                    // no sign-in runs, but navigation still happens.
                    lifecycleScope.launch {
                        if (!token.isNullOrBlank()) {
                            authRepository.handleDirectSessionToken(token, userJson)
                        } else if (!idToken.isNullOrBlank()) {
                            authRepository.googleLogin(idToken)
                        }
                        // Navigate back to the main screen; an account still to be onboarded is taken
                        // to onboarding by the auth state instead
                        if (authRepository.authState.value !is AuthState.NeedsOnboarding) navigationScreen.value = Screen.Main()
                    }
                }
            }
        }
    }

    /**
     * Runs [answer] once the call from the intent's friend rings. After a push the app may have just
     * started: the friend's offer comes over the chat socket once the session is restored, so the
     * answer waits for it as long as a call rings (45 s).
     */
    private fun whenCallRings(intent: Intent, answer: () -> Unit) {
        // Without the extra, any ringing call satisfies the wait.
        val friendId = intent.getStringExtra(NotificationHelper.EXTRA_FRIEND_ID)
        // Dispatched, not immediate: the answer runs once the offer's handling has rung and posted its notification.
        lifecycleScope.launch(Dispatchers.Main) {
            // If no matching ring arrives within 45 s, the block is cancelled and the answer is
            // silently dropped.
            withTimeoutOrNull(45_000L) {
                // first suspends until a state passes the predicate, which also requires the
                // controller's active friend to be the one named in the intent.
                DirectCallController.callState.first {
                    it == CallState.INCOMING && (friendId == null || DirectCallController.activeFriendId.value == friendId)
                }
                // Runs only after a match, inside the timeout, so it is never called for a call
                // that did not ring.
                answer()
            }
        }
    }

    /**
     * Only permissions not yet granted are requested. When all are granted, no dialog is shown.
     */
    private fun requestCallPermissions() {
        val permissionsToRequest = mutableListOf<String>(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
        )
        // Notification permission exists as a runtime grant only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        val missing = permissionsToRequest.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (missing.isNotEmpty()) {
            permissionLauncher.launch(missing.toTypedArray())
        }
    }

    /**
     * The chat socket is connected only for an authenticated session. The tracker is told the
     * activity is visible.
     */
    override fun onStart() {
        super.onStart()
        com.dorleto.app.core.util.AppLifecycleTracker.onActivityStarted()
        if (::chatRepository.isInitialized) {
            if (authRepository.authState.value is AuthState.Authenticated) {
                chatRepository.connectWebSocket()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        
        // The matching socket connects whatever the auth state. The chat socket needs an
        // authenticated session.
        if (::matchingRepository.isInitialized) {
            matchingRepository.connectSocket()
        }
        if (::chatRepository.isInitialized) {
            if (authRepository.authState.value is AuthState.Authenticated) {
                chatRepository.connectWebSocket()
                // These run one after another in one coroutine: unread messages are synced and
                // notified first, then invitations, then connections.
                lifecycleScope.launch {
                    chatRepository.syncUnreadMessagesAndNotify(this@MainActivity)
                    chatRepository.loadInvitations()
                    chatRepository.loadConnections()
                }
            }
        }
    }

    /**
     * Both sockets are dropped whenever the activity stops being visible, and onStart or onResume
     * reconnects them.
     */
    override fun onStop() {
        super.onStop()
        com.dorleto.app.core.util.AppLifecycleTracker.onActivityStopped()
        if (::chatRepository.isInitialized) {
            chatRepository.disconnectWebSocket()
        }
        if (::matchingRepository.isInitialized) {
            matchingRepository.disconnectSocket()
        }
    }

    /**
     * Runs the same teardown as onStop, so the tracker and the disconnect calls are invoked again
     * at destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        com.dorleto.app.core.util.AppLifecycleTracker.onActivityStopped()
        if (::chatRepository.isInitialized) {
            chatRepository.disconnectWebSocket()
        }
        if (::matchingRepository.isInitialized) {
            matchingRepository.disconnectSocket()
        }
    }
}
