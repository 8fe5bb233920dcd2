package com.dorleto.app

import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import com.dorleto.app.core.notification.NotificationHelper
import com.dorleto.app.core.webrtc.IceServerProvider
import kotlinx.coroutines.launch

/**
 * The signed-in session's connection: runs from sign-in, when the call servers are refreshed, until
 * the session ends, and shows NotificationHelper's background-connection notification meanwhile.
 * A plain object of the activity, not an Android Service.
 */
class WebSocketService(private val activity: MainActivity) {
    // Marks the coming stop as the user's own (the session ended) rather than the system's.
    private var manualStop = false

    /** Fetches fresh STUN/TURN servers into IceServerProvider's cache and shows the notification. */
    fun updateIceServers() {
        manualStop = false
        activity.lifecycleScope.launch { IceServerProvider.getIceServers(activity) }
        try {
            NotificationManagerCompat.from(activity).notify(
                NotificationHelper.NOTIFICATION_ID_SYNC_SERVICE, NotificationHelper.buildSyncServiceNotification(activity))
        } catch (_: SecurityException) { /* POST_NOTIFICATIONS not granted */ }
    }

    fun setManualStop(manual: Boolean) {
        manualStop = manual
    }

    /** Drops the chat connection and the notification. */
    fun stopService() {
        if (manualStop) activity.chatRepository.disconnectWebSocket()
        NotificationManagerCompat.from(activity).cancel(NotificationHelper.NOTIFICATION_ID_SYNC_SERVICE)
    }
}
