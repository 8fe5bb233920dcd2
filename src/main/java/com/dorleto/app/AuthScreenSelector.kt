/*
 * Chooses the screen to show from the splash flag and the auth state, and writes the choice into
 * currentScreen. Until the splash is done it picks Splash. After that, each AuthState variant
 * decides, and Authenticated first opens a chat target that is pending on the activity.
 */
package com.dorleto.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorleto.app.data.repository.AuthState

fun authScreenSelector(
    activity: MainActivity,
    isSplashDone: MutableState<Boolean>,
    currentScreen: MutableState<Screen>,
    authState: State<AuthState>,
) {
    if (!isSplashDone.value) {
        currentScreen.value = Screen.Splash
        return
    }
    when (val state = authState.value) {
        is AuthState.Loading -> currentScreen.value = Screen.Splash
        is AuthState.Authenticated -> {
            val target = activity.pendingChatTarget.value
            if (target != null) {
                // Clearing the target and the navigation override means the chat opens only once,
                // and later calls fall through to the Splash check.
                activity.pendingChatTarget.value = null
                activity.navigationScreen.value = null
                currentScreen.value = Screen.Chat(target.first, target.second)
            } else if (currentScreen.value is Screen.Splash) {
                // An authenticated user who is already past Splash keeps their current screen.
                currentScreen.value = Screen.Main()
            }
        }
        is AuthState.Unauthenticated -> currentScreen.value = Screen.Auth
        is AuthState.NeedsOnboarding -> currentScreen.value = Screen.GenderSelect(state.user)
        is AuthState.Error -> if (currentScreen.value == Screen.Splash) {
            // Error only redirects away from Splash, and any other screen is left as it is.
            currentScreen.value = Screen.Auth
        }
    }
}
