package com.dorleto.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorleto.app.data.repository.AuthState

/**
 * Auth-state watcher — sends the user back to the Auth screen when the auth
 * state is Unauthenticated or Error and they're on any other screen. Splash
 * and Auth are excluded.
 */
fun redirectToAuth(authState: State<com.dorleto.app.data.repository.AuthState>, currentScreen: MutableState<Screen>) {
    // This only writes when a redirect is needed, so calling it repeatedly while on Auth or Splash
    // leaves the state untouched.
    if ((authState.value is AuthState.Unauthenticated || authState.value is AuthState.Error) &&
            currentScreen.value !is Screen.Splash && currentScreen.value !is Screen.Auth) {
        currentScreen.value = Screen.Auth
    }
}
