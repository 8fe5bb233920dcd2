/*
 * Receives Firebase Cloud Messaging events: new registration tokens are uploaded on a background
 * coroutine, and data messages are routed by their "type" field to notification, ringtone and
 * badge helpers. The routing sits in a companion function that takes a Context and a plain map, so
 * it needs no service instance. Chat and call alerts appear only while AppLifecycleTracker reports
 * the app as not in the foreground; invitation-accepted and marketing alerts appear either way.
 * Types matching no branch produce nothing.
 */
package com.dorleto.app.core.fcm

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dorleto.app.core.call.CallRingtoneManager
import com.dorleto.app.core.notification.BadgeHelper
import com.dorleto.app.core.notification.NotificationHelper
import com.dorleto.app.core.util.AppLifecycleTracker
import com.dorleto.app.data.repository.DeviceRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class StrangleFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others; IO suits the network
     * upload.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the first ten characters of the token reach the log.
        Log.i(TAG, "New FCM Token received: ${token.take(10)}...")
        // Any exception during registration is caught and logged, so a failed upload is not
        // retried here.
        serviceScope.launch {
            try {
                // A new repository is created for each token received.
                val deviceRepository = DeviceRepository(applicationContext)
                deviceRepository.registerFcmToken(token)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to register new FCM token: ${e.message}")
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val payload = remoteMessage.data
        handleIncomingFcmData(this, payload)
    }

    companion object {
        private const val TAG = "StrangleFCM"

        fun handleIncomingFcmData(context: Context, data: Map<String, String>) {
            // A missing type matches no branch below, so such a message is silently dropped after
            // logging.
            val type = data["type"] ?: ""
            Log.i(TAG, "handleIncomingFcmData: type=$type (foreground=${AppLifecycleTracker.isAppInForeground.value})")

            // Initialize NotificationHelper
            NotificationHelper.init(context)

            when (type) {
                "INVITATION_ACCEPTED" -> {
                    // Either key naming the partner is accepted; with neither, no notification is
                    // shown.
                    val partnerId = data["partnerId"] ?: data["senderId"] ?: ""
                    val partnerName = data["partnerName"] ?: data["senderName"] ?: "Friend"
                    if (partnerId.isNotBlank()) {
                        // Reuses the chat notification with the partner as sender and passes no
                        // badge count.
                        NotificationHelper.showChatMessageNotification(
                            context = context,
                            senderId = partnerId,
                            senderName = partnerName,
                            messageText = "The request you sent to $partnerName is accepted! Start chatting.",
                            badgeCount = null
                        )
                        Log.i(TAG, "Displayed invitation accepted notification for partner $partnerId ($partnerName)")
                    }
                }
                
                "CHAT_MESSAGE" -> {
                    val senderId = data["senderId"]
                    val senderName = data["senderName"] ?: "Friend"
                    // Returning here ends the whole function, which is harmless because nothing
                    // follows the when.
                    if (senderId.isNullOrBlank()) {
                        Log.w(TAG, "CHAT_MESSAGE missing senderId, ignoring")
                        return
                    }

                    // Record the messageId as already notified
                    val messageId = data["messageId"]
                    // The id is recorded before the foreground check, so it is stored even when no
                    // notification is shown. The set is copied because the one returned by
                    // getStringSet must not be modified, and apply writes asynchronously.
                    if (!messageId.isNullOrBlank()) {
                        val prefs = context.getSharedPreferences("strangle_notified_messages", Context.MODE_PRIVATE)
                        val notifiedSet = prefs.getStringSet("notified_ids", emptySet())?.toMutableSet() ?: mutableSetOf()
                        notifiedSet.add(messageId)
                        prefs.edit().putStringSet("notified_ids", notifiedSet).apply()
                    }
                    
                    val content = data["content"]
                    val badgeStr = data["badge"] ?: data["unreadCount"]
                    // "badge" wins over "unreadCount"; a non-numeric value gives null, e.g. "5"
                    // becomes 5 and "five" becomes null.
                    val badgeCount = badgeStr?.toIntOrNull()
                    
                    // Only show a push notification when the app is in the background
                    val isForeground = AppLifecycleTracker.isAppInForeground.value
                    if (!isForeground) {
                        // content may be null when the payload has no "content" key.
                        NotificationHelper.showChatMessageNotification(
                            context = context,
                            senderId = senderId,
                            senderName = senderName,
                            messageText = content,
                            badgeCount = badgeCount
                        )
                        // Keep the BadgeHelper count in sync
                        badgeCount?.let { BadgeHelper.setBadgeCount(context, it) }
                        Log.i(TAG, "Displayed background chat message notification for sender $senderId (badge=$badgeCount)")
                    } else {
                        Log.d(TAG, "App in foreground; skipping push notification (handled by active WebSocket)")
                    }
                }

                "CALL_OFFER" -> {
                    val callerId = data["callerId"] ?: ""
                    val callerName = data["callerName"] ?: "Friend"
                    // Calls default to AUDIO when no type is sent.
                    val callType = data["callType"] ?: "AUDIO"
                    
                    if (callerId.isNotBlank()) {
                        // Only show incoming call notification if app is not in foreground
                        val isForeground = AppLifecycleTracker.isAppInForeground.value
                        if (!isForeground) {
                            // Ringing starts before the notification is posted; in the foreground
                            // neither happens and nothing is logged.
                            CallRingtoneManager.startRinging(context)
                            NotificationHelper.showIncomingCallNotification(
                                context = context,
                                callerId = callerId,
                                callerName = callerName,
                                callType = callType
                            )
                            Log.i(TAG, "Displayed background incoming call notification for caller $callerId ($callType)")
                        }
                    }
                }

                "MARKETING_BROADCAST" -> {
                    // Title falls back from "title" to "senderName" to a fixed default; body falls
                    // back from "body" to "content" to empty.
                    val title = data["title"] ?: data["senderName"] ?: "Strangle"
                    val body = data["body"] ?: data["content"] ?: ""
                    val actionUrl = data["actionUrl"]
                    val imageUrl = data["imageUrl"]

                    // Shown regardless of foreground state, with no check that body or links are
                    // present.
                    NotificationHelper.showMarketingNotification(
                        context = context,
                        title = title,
                        body = body,
                        actionUrl = actionUrl,
                        imageUrl = imageUrl
                    )
                    Log.i(TAG, "Displayed Strangle marketing broadcast notification: '$title'")

                }
            }
        }
    }
}
