package com.dorleto.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

fun navigationOverrideEffect(
    navOverride: State<Screen?>,
    activity: MainActivity,
    isSplashDone: MutableState<Boolean>,
    currentScreen: MutableState<Screen>,
) {
    // A null override means nothing was requested, so the current screen stays as it is.
    val target = navOverride.value ?: return
    // Navigation requests are only honoured once the splash screen is gone
    if (!isSplashDone.value) return
    // A request made before the splash ends is not cleared and waits for a later call.
    currentScreen.value = target
    // Clears the request so it is applied only once.
    activity.navigationScreen.value = null
}
