package com.dorleto.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun splashDelayEffect(
    scope: CoroutineScope,
    activity: MainActivity,
    isSplashDone: MutableState<Boolean>,
) {
    // Runs separately so the session check cannot lengthen the delay.
    scope.launch {
        activity.authRepository.checkInitialSession()
    }
    // Keep the splash screen up for at least a second while the session check runs
    delay(1000)
    // Set after 1000 ms even if the session check is still running.
    isSplashDone.value = true
}
