/*
 * Runs the app's top-level Compose UI: a local currentScreen value picks which of the splash,
 * auth, gender-select, main, call, chat or settings screens is drawn, and every transition assigns
 * it. LaunchedEffects keyed on auth state, the splash flag and the activity's pendingChatTarget
 * and navigationScreen flows move currentScreen, start post-login work, poll account status and
 * stop the socket service when the session is lost. Redirects driven by auth state wait until
 * isSplashDone is true, which the splash, a navigation override or a pending chat can set. Direct
 * calls from DirectCallController are drawn over whatever screen is showing, and they keep the
 * display on while not idle.
 */
package com.dorleto.app

import androidx.activity.compose.BackHandler
import android.view.WindowManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dorleto.app.core.call.CallState
import com.dorleto.app.core.call.DirectCallController
import com.dorleto.app.core.notification.NotificationHelper
import com.dorleto.app.data.repository.AuthState
import com.dorleto.app.ui.auth.AuthScreen
import com.dorleto.app.ui.auth.GenderSelectScreen
import com.dorleto.app.ui.call.DirectCallScreen
import com.dorleto.app.ui.call.StrangerCallScreen
import com.dorleto.app.ui.chat.ActiveChatDisposable
import com.dorleto.app.ui.chat.DirectChatScreen
import com.dorleto.app.ui.main.MainScreen
import com.dorleto.app.ui.main.MainTab
import com.dorleto.app.ui.settings.SettingsScreen
import com.dorleto.app.ui.splash.SplashScreen
import kotlinx.coroutines.delay

class MainActivityContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        // Tied to this composition; it is handed to splashDelayEffect along with the splash state.
        val scope = rememberCoroutineScope()
        // The State object itself is kept so that splashDelayEffect can set it, while the delegate
        // below is used locally.
        val isSplashDoneState = remember { mutableStateOf(false) }
        var isSplashDone by isSplashDoneState
        // Starts on Splash on every fresh composition.
        var currentScreen by remember { mutableStateOf<Screen>(Screen.Splash) }

        // Observe auth state
        val authStateHolder = activity.authRepository.authState.collectAsState()
        // The holder, not just its value, is passed to the post-login effects so they read the
        // current auth state whenever they look, not a snapshot.
        val authState by authStateHolder

        // Restore the saved session while the splash shows
        LaunchedEffect(Unit) { splashDelayEffect(scope, activity, isSplashDoneState) }
        // Sockets, lists and FCM token once signed in; chat notifications while signed in. The id is
        // the one composed, so an effect started before sign-in does not run them too.
        val signedInUserId = (authState as? AuthState.Authenticated)?.user?.id
        // Keyed on the user id, so a sign-in as a different user cancels and restarts it, and
        // signing out cancels it without starting new work.
        LaunchedEffect(signedInUserId) { if (signedInUserId != null) postLoginSetup(activity, authStateHolder) }
        LaunchedEffect(signedInUserId) { if (signedInUserId != null) collectIncomingMessages(activity, authStateHolder) }

        // Observe pending chat target
        val pendingChat by activity.pendingChatTarget.collectAsState()

        // Observe navigation override
        val navOverride by activity.navigationScreen.collectAsState()
        // The override is cleared after it is applied, so sending the same screen again later
        // still changes the flow's value and fires this effect.
        LaunchedEffect(navOverride) {
            val override = navOverride
            if (override != null) {
                isSplashDone = true
                currentScreen = override
                activity.navigationScreen.value = null
            }
        }

        // Skip the splash when a chat target is already pending
        LaunchedEffect(Unit) {
            // Read once, on first composition only; later pending targets are handled by the
            // auto-navigation effect.
            if (activity.pendingChatTarget.value != null) {
                isSplashDone = true
            }
        }

        // Auto-navigate based on auth state changes
        LaunchedEffect(authState, isSplashDone, pendingChat) {
            // Nothing moves until the splash is done, so an early auth result cannot replace the
            // splash.
            if (!isSplashDone) return@LaunchedEffect

            when (val state = authState) {
                is AuthState.Authenticated -> {
                    // The target is consumed by setting it to null, so the chat opens once;
                    // pendingChat is a key so a target arriving while signed in also triggers
                    // this.
                    val target = activity.pendingChatTarget.value
                    if (target != null) {
                        currentScreen = Screen.Chat(target.first, target.second)
                        activity.pendingChatTarget.value = null
                    } else if (currentScreen is Screen.Splash || currentScreen is Screen.Auth || currentScreen is Screen.GenderSelect) {
                        currentScreen = Screen.Main()
                    }
                }
                is AuthState.NeedsOnboarding -> {
                    // Onboarding starts only from Splash or Auth, so a user already on
                    // GenderSelect is not sent there again.
                    if (currentScreen is Screen.Splash || currentScreen is Screen.Auth) {
                        currentScreen = Screen.GenderSelect(state.user)
                    }
                }
                else -> {
                    // Not logged in, go to auth
                    if (currentScreen is Screen.Splash) {
                        // Only the splash redirects here; sign-out from other screens is handled
                        // by the effect further down.
                        currentScreen = Screen.Auth
                    }
                }
            }
        }

        // Periodic user status verification — detect banned/deleted accounts
        // Only verify when actually logged in
        LaunchedEffect(authState) {
            // Any non-Authenticated state ends the effect at once; each authState change cancels a
            // running loop and starts a new one.
            val uid = (authState as? AuthState.Authenticated)?.user?.id ?: return@LaunchedEffect
            // Initial delay before the first check
            delay(5_000)
            // Timing example: first check about 5 s after sign-in, then one about 30 s after each
            // previous check finishes.
            while (true) {
                val result = activity.authRepository.verifyUserStatus(uid)
                // Failures whose message mentions neither word are ignored and polling goes on.
                result.onFailure { e ->
                    // Force logout when the account is inactive or deleted
                    if (e.message?.contains("inactive") == true || e.message?.contains("deleted") == true) {
                        activity.authRepository.logout()
                        android.widget.Toast.makeText(
                            activity,
                            "Your account has been deleted or deactivated by an admin.",
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                        // Stops polling after forcing logout so the check cannot repeat or show
                        // the toast again.
                        return@LaunchedEffect
                    }
                }
                delay(30_000) // Check every 30 seconds
            }
        }

                // Update WebSocket STUN/TURN config when user logs in, stop service when session ends
        LaunchedEffect(authState) {
            // Other states, such as NeedsOnboarding, leave the service untouched.
            if (authState is AuthState.Authenticated) {
                activity.webSocketService.updateIceServers()
            } else if (authState is AuthState.Unauthenticated) {
                // The manual-stop flag is set before stopping, and any exception from stopService
                // is swallowed so this effect does not fail.
                activity.webSocketService.setManualStop(true)
                try { activity.webSocketService.stopService() } catch (_: Exception) {}
            }
        }

        // Return to auth screen when the session ends
        LaunchedEffect(authState) {
            // Covers sign-out from any screen past the entry screens, where the auto-navigation
            // effect would do nothing.
            if (authState is AuthState.Unauthenticated && currentScreen !is Screen.Splash && currentScreen !is Screen.Auth) {
                currentScreen = Screen.Auth
            }
        }

        // Children are drawn in order, so the call overlay at the end sits on top of the current
        // screen.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            when (val screen = currentScreen) {
                is Screen.Splash -> {
                    SplashScreen(
                        onDone = { isSplashDone = true }
                    )
                }
                is Screen.Auth -> {
                    // After login the user comes from the auth state when it holds one, otherwise
                    // from currentUser, and the flow always continues to GenderSelect.
                    AuthScreen(
                        authRepository = activity.authRepository,
                        onLoginSuccess = {
                            val state = activity.authRepository.authState.value
                            val user = when (state) {
                                is AuthState.Authenticated -> state.user
                                is AuthState.NeedsOnboarding -> state.user
                                else -> activity.authRepository.currentUser
                            }
                            currentScreen = Screen.GenderSelect(user)
                        }
                    )
                }
                is Screen.GenderSelect -> {
                    // Used only when the screen was created without a user.
                    val user = (activity.authRepository.authState.value as? AuthState.Authenticated)?.user
                        ?: activity.authRepository.currentUser
                    // screen.user wins over the repository's user when both exist.
                    GenderSelectScreen(
                    activity.authRepository,
                    screen.user ?: user,
                    null,
                    onBack = {
                        // Go back to auth screen
                        activity.authRepository.logout()
                        currentScreen = Screen.Auth
                    },
                    onDone = { currentScreen = Screen.Main() }
                )
                }
                is Screen.Main -> key(screen) {
                    // Wrapped in key(screen), so a different Screen.Main value recreates
                    // MainScreen and drops its remembered state instead of reusing it.
                    MainScreen(
                        authRepository = activity.authRepository,
                        matchingRepository = activity.matchingRepository,
                        chatRepository = activity.chatRepository,
                        initialTab = screen.initialTab,
                        onCall = { session ->
                            currentScreen = Screen.Call(session)
                        },
                        onChat = { friendId, friendName ->
                            currentScreen = Screen.Chat(friendId, friendName)
                        },
                        onSettings = { currentScreen = Screen.Settings }
                    )
                }
                is Screen.Call -> {
                    // System back leaves the call for Main on its default tab.
                    BackHandler {
                        currentScreen = Screen.Main()
                    }

                    StrangerCallScreen(
                        session = screen.session,
                        matchingRepository = activity.matchingRepository,
                        onBack = {
                            currentScreen = Screen.Main()
                        }
                    )
                }
                is Screen.Chat -> {
                    // Handle back button
                    BackHandler {
                        // Back from a chat returns to the Chats tab rather than the default tab.
                        currentScreen = Screen.Main(MainTab.CHATS)
                    }
                    // Chat notifications from this friend are held back while the chat is open
                    DisposableEffect(screen.friendId) {
                        // Keyed on friendId, so switching chats reruns this; the result from
                        // ActiveChatDisposable is what runs when the chat leaves or the friend
                        // changes.
                        NotificationHelper.activeChatFriendId = screen.friendId
                        ActiveChatDisposable(screen.friendId)
                    }

                    // Falls back to currentUser when not Authenticated; the chat then gets an
                    // empty user id if neither is available.
                    val user = (authState as? AuthState.Authenticated)?.user
                        ?: activity.authRepository.currentUser
                    DirectChatScreen(
                        friendId = screen.friendId,
                        friendUsername = screen.friendUsername,
                        currentUserId = user?.id ?: "",
                        currentUser = user,
                        chatRepository = activity.chatRepository,
                        onBack = {
                            currentScreen = Screen.Main(MainTab.CHATS)
                        }
                    )
                }
                is Screen.Settings -> {
                    BackHandler {
                        currentScreen = Screen.Main()
                    }
                    // Logout only switches to Auth here; the sign-out effect above would also do
                    // so once the state becomes Unauthenticated.
                    SettingsScreen(
                        authRepository = activity.authRepository,
                        chatRepository = activity.chatRepository,
                        onBack = {
                            currentScreen = Screen.Main()
                        },
                        onLogout = {
                            currentScreen = Screen.Auth
                        }
                    )
                }
            }

            // Global Overlays (Incoming/Direct Call)
            val directCallState by DirectCallController.callState.collectAsState()
            // These flows are collected inside the Box so changes recompose only the overlay part.
            val directCallManager by DirectCallController.directCallManager.collectAsState()
            val activeFriendUsername by DirectCallController.activeFriendUsername.collectAsState()
            val activeCallType by DirectCallController.activeCallType.collectAsState()
            val callDurationSeconds by DirectCallController.callDurationSeconds.collectAsState()

            // Each state change disposes first, clearing the flag, then adds it back if not idle;
            // for example, going from a ringing state to a connected one clears and re-adds it,
            // and reaching IDLE leaves it cleared.
            DisposableEffect(directCallState) {
                if (directCallState != CallState.IDLE) {
                    activity.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                onDispose {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }

            if (directCallState != CallState.IDLE) {
                // Shown for every non-idle state; a missing friend name shows as "Friend", and the
                // call counts as video only when the type text matches VIDEO ignoring case.
                com.dorleto.app.ui.call.DirectCallScreen(
                    callState = directCallState,
                    friendUsername = activeFriendUsername ?: "Friend",
                    isVideo = activeCallType.equals("VIDEO", ignoreCase = true),
                    callManager = directCallManager,
                    callDurationSeconds = callDurationSeconds,
                    onAccept = { DirectCallController.acceptCall() },
                    onDecline = { DirectCallController.declineCall() },
                    onEnd = { DirectCallController.endCall() }
                )
            }
        }
    }
}
