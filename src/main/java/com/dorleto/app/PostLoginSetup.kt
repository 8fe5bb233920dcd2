/*
 * Does setup after sign-in, reading the auth state once and doing nothing unless it is
 * Authenticated. It opens the chat WebSocket, loads connections and invitations, syncs unread
 * messages, then passes push tokens to DeviceRepository.
 */
package com.dorleto.app

import androidx.compose.runtime.State
import androidx.lifecycle.lifecycleScope
import com.google.firebase.messaging.FirebaseMessaging
import com.dorleto.app.core.auth.TokenManager
import com.dorleto.app.data.repository.AuthState
import com.dorleto.app.data.repository.DeviceRepository
import kotlinx.coroutines.launch

suspend fun postLoginSetup(activity: MainActivity, authState: State<AuthState>) {
    val state = authState.value
    if (state !is AuthState.Authenticated) return
    activity.chatRepository.connectWebSocket()
    activity.chatRepository.loadConnections()
    activity.chatRepository.loadInvitations()
    activity.chatRepository.syncUnreadMessagesAndNotify(activity)
    // Register the locally cached token right away, then the freshly fetched one
    val cachedToken = TokenManager.getInstance(activity).getFcmToken()
    if (!cachedToken.isNullOrBlank()) {
        // Each registration runs in its own coroutine on the activity's lifecycleScope, so this
        // function does not wait for it.
        activity.lifecycleScope.launch {
            DeviceRepository(activity).registerFcmToken(cachedToken)
        }
    }
    // The token arrives in a callback, possibly after this function returns, and a failed task or
    // a blank token registers nothing.
    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
        if (task.isSuccessful) {
            val token = task.result
            if (!token.isNullOrBlank()) {
                activity.lifecycleScope.launch {
                    DeviceRepository(activity).registerFcmToken(token)
                }
            }
        }
    }
}
