/*
 * Builds and posts every notification this app shows: incoming calls, missed calls, chat messages,
 * marketing broadcasts and the sticky notice for a background connection service. init must run
 * first on Android 8.0 and later, because each builder names one of the channel IDs declared here,
 * and posting to a channel that was never created shows nothing there. Every tap or action opens
 * MainActivity with an action string and friend or URL extras from this object, so MainActivity
 * must read the same constants. Chat, missed-call and marketing IDs are derived from string
 * hashes, so one sender, caller or identical broadcast reuses one slot, and
 * cancelChatNotificationsForFriend relies on that same formula.
 */
package com.dorleto.app.core.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dorleto.app.MainActivity
import com.dorleto.app.R
import com.dorleto.app.data.model.ChatMessage
import com.dorleto.app.data.model.MediaType

object NotificationHelper {

    // ── Channel IDs ────────────────────────────────────────────────────────────
    const val CHANNEL_INCOMING_CALLS  = "strangle_incoming_calls"
    /**
     * Once a channel is created on a device, its ID keeps the user's settings for it; giving a
     * constant a new value creates a separate channel and leaves the old one behind.
     */
    const val CHANNEL_MISSED_CALLS    = "strangle_missed_calls"
    const val CHANNEL_CHAT_MESSAGES   = "strangle_chat_messages"
    const val CHANNEL_BACKGROUND_SERVICE = "strangle_sync_service"
    const val CHANNEL_MARKETING       = "strangle_marketing"

    // ── Fixed Notification IDs ─────────────────────────────────────────────────
    const val NOTIFICATION_ID_INCOMING_CALL    = 10001
    /**
     * The fixed IDs stay below 20000, so they never meet the hashed ranges below: missed calls use
     * 20000 to 29999, chats 30000 to 39999 and marketing 40000 to 49999.
     */
    const val NOTIFICATION_ID_SYNC_SERVICE     = 10002
    private const val NOTIFICATION_ID_MISSED_CALL_BASE = 20000  // + callerId hash % 10000
    private const val NOTIFICATION_ID_CHAT_BASE        = 30000  // + senderId hash % 10000
    private const val NOTIFICATION_ID_MARKETING_BASE   = 40000

    // ── Intent Actions ─────────────────────────────────────────────────────────
    const val ACTION_INCOMING_CALL    = "com.dorleto.app.ACTION_INCOMING_CALL"
    const val ACTION_ACCEPT_CALL      = "com.dorleto.app.ACTION_ACCEPT_CALL"
    const val ACTION_DECLINE_CALL     = "com.dorleto.app.ACTION_DECLINE_CALL"
    const val ACTION_OPEN_CHAT        = "com.dorleto.app.ACTION_OPEN_CHAT"
    const val ACTION_MARKETING_BROADCAST = "com.dorleto.app.ACTION_MARKETING_BROADCAST"

    // ── Intent Extras ──────────────────────────────────────────────────────────
    const val EXTRA_FRIEND_ID   = "extra_friend_id"
    /**
     * The same keys are used for the call, missed-call and chat intents, so MainActivity can read
     * the friend from any of them.
     */
    const val EXTRA_FRIEND_NAME = "extra_friend_name"
    const val EXTRA_CALL_TYPE   = "extra_call_type"
    const val EXTRA_ACTION_URL  = "extra_action_url"   // deep link for marketing

    /**
     * The friendId of the chat currently open on screen, or null if none.
     */
    @Volatile
    var activeChatFriendId: String? = null

    // ── Initialize All Channels ────────────────────────────────────────────────
    fun init(context: Context) {
        // Channels only exist from Android 8.0. On older versions the priority, sound and defaults
        // set on each builder decide how a notification behaves instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        // Calling createNotificationChannel again with an existing ID only refreshes its name and
        // description, not its sound or importance. Running init on every start therefore never
        // resets what the user changed.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // 1. Incoming calls — high importance, no channel sound or vibration
        NotificationChannel(
            CHANNEL_INCOMING_CALLS,
            "Incoming Calls",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Incoming voice and video calls"
            // The channel is silent because the call notification itself calls setSilent; any
            // ringing has to come from outside this object.
            setSound(null, null)
            enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(true)
        }.also { manager.createNotificationChannel(it) }

        // 2. Missed calls
        NotificationChannel(
            CHANNEL_MISSED_CALLS,
            "Missed Calls",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Notifications for missed voice and video calls"
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(true)
        }.also { manager.createNotificationChannel(it) }

        // 3. Chat messages — plays the bundled chat_notification sound.
        NotificationChannel(
            CHANNEL_CHAT_MESSAGES,
            "Chat Messages",
                NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Direct chat messages"
            // The sound URI is built from the package name and raw resource ID, so it needs no
            // file path. On 8.0 and later only this channel setting plays, and the builder's
            // setSound is ignored.
            setSound(
                    Uri.parse("android.resource://" + context.packageName + "/" + R.raw.chat_notification),
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .build()
            )
            enableVibration(true)
            enableLights(true)
            lightColor = 0xFF0284C7.toInt()
            // PRIVATE hides the message text on a secure lock screen and shows only that a
            // notification arrived.
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            setShowBadge(true)
        }.also { manager.createNotificationChannel(it) }

        // 4. Background sync service — low importance, no badge
        NotificationChannel(
            CHANNEL_BACKGROUND_SERVICE,
            "Background Connection",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Keeps Strangle connected for real-time calls and messages"
            setShowBadge(false)
        }.also { manager.createNotificationChannel(it) }

        // 5. Marketing & updates
        NotificationChannel(
            CHANNEL_MARKETING,
            "Strangle Highlights & Updates",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Campus highlights, special announcements, and social updates"
            enableVibration(true)
            enableLights(true)
            lightColor = 0xFF0284C7.toInt()
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(true)
        }.also { manager.createNotificationChannel(it) }
    }

    // ── Incoming Call Notification ─────────────────────────────────────────────
    /**
     * Shows a full-screen heads-up call notification.
     */
    fun showIncomingCallNotification(
        context: Context,
        callerId: String,
        callerName: String,
        callType: String
    ) {
        // Only "VIDEO" in any letter case counts as video; any other value, including an empty
        // string, is shown as a voice call.
        val isVideo   = callType.equals("VIDEO", ignoreCase = true)
        val title     = if (isVideo) "Incoming Video Call" else "Incoming Voice Call"
        val body      = "$callerName is calling you..."

        // PendingIntent carries ONLY caller info — the UI shell is MainActivity.
        val incomingIntent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_INCOMING_CALL
            putExtra(EXTRA_FRIEND_ID,   callerId)
            putExtra(EXTRA_FRIEND_NAME, callerName)
            putExtra(EXTRA_CALL_TYPE,   callType)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request codes 10001, 10002 and 10003, together with the three different actions, keep
        // the tap, Answer and Decline PendingIntents apart. Because of FLAG_UPDATE_CURRENT, a
        // second call refreshes their caller extras in place.
        val fullScreenPI = PendingIntent.getActivity(
            context, NOTIFICATION_ID_INCOMING_CALL, incomingIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // PendingIntent for "Answer" action — opens MainActivity and routes to accept
        val acceptIntent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_ACCEPT_CALL
            putExtra(EXTRA_FRIEND_ID,   callerId)
            putExtra(EXTRA_FRIEND_NAME, callerName)
            putExtra(EXTRA_CALL_TYPE,   callType)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val acceptPI = PendingIntent.getActivity(
            context, NOTIFICATION_ID_INCOMING_CALL + 1, acceptIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // PendingIntent for "Decline" action
        val declineIntent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_DECLINE_CALL
            putExtra(EXTRA_FRIEND_ID,   callerId)
            putExtra(EXTRA_FRIEND_NAME, callerName)
            putExtra(EXTRA_CALL_TYPE,   callType)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val declinePI = PendingIntent.getActivity(
            context, NOTIFICATION_ID_INCOMING_CALL + 2, declineIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // All incoming calls share one ID, so a new call replaces the notification for the
        // previous one rather than stacking.
        val notification = NotificationCompat.Builder(context, CHANNEL_INCOMING_CALLS)
            .setSmallIcon(R.drawable.ic_strangle_logo)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(false)
            .setOngoing(true)                // Can't be swiped away — must use call UI
            .setSilent(true)                 // No notification sound
            .setContentIntent(fullScreenPI)
            .setFullScreenIntent(fullScreenPI, true)  // For locked screen / killed app
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Decline", declinePI)
            .addAction(android.R.drawable.ic_menu_call, "Answer", acceptPI)
            .build()

        try {
            // The notification stays up until dismissIncomingCallNotification cancels the same
            // fixed ID, because it is ongoing and has no auto-cancel.
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID_INCOMING_CALL, notification)
        } catch (_: SecurityException) { /* POST_NOTIFICATIONS not granted */ }
    }

    /** Cancels the active incoming call notification (call accepted or declined). */
    fun dismissIncomingCallNotification(context: Context) {
        try {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID_INCOMING_CALL)
        } catch (_: Exception) {}
    }

    // ── Missed Call Notification ───────────────────────────────────────────────
    fun showMissedCallNotification(
        context: Context,
        callerId: String,
        callerName: String,
        callType: String
    ) {
        // The same case-insensitive "VIDEO" test as for incoming calls picks the title.
        val isVideo = callType.equals("VIDEO", ignoreCase = true)
        val title   = if (isVideo) "Missed Video Call" else "Missed Voice Call"
        val body    = "$callerName called you"

        // A missed call opens the chat with the caller, so it uses the chat action and carries no
        // call type.
        val openChatIntent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_OPEN_CHAT
            putExtra(EXTRA_FRIEND_ID,   callerId)
            putExtra(EXTRA_FRIEND_NAME, callerName)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The request code is the raw hash plus 20000. It can wrap past the integer limit and need
        // not match the notification ID below; only the PendingIntent lookup uses it.
        val pi = PendingIntent.getActivity(
            context, callerId.hashCode() + NOTIFICATION_ID_MISSED_CALL_BASE,
            openChatIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_MISSED_CALLS)
            .setSmallIcon(R.drawable.ic_strangle_logo)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        // Taking the remainder before abs keeps the offset between 0 and 9999 even for negative
        // hashes. A hash of -123456789 leaves -6789, giving ID 26789. A repeat missed call from
        // the same caller replaces the earlier one.
        val notifId = NOTIFICATION_ID_MISSED_CALL_BASE + Math.abs(callerId.hashCode() % 10000)
        try {
            NotificationManagerCompat.from(context).notify(notifId, notification)
        } catch (_: SecurityException) {}
    }

    // ── Chat Message Notification ──────────────────────────────────────────────
    /**
     * Shows a chat message notification for a sender, using the bundled chat sound
     * and updating the app badge count.
     */
    fun showChatMessageNotification(
        context: Context,
        senderId: String,
        senderName: String = "Friend",
        messageText: String? = null,
        badgeCount: Int? = null
    ) {
        // 1) Intent for Click Action (Deep Link / Action)
        val openChatIntent = Intent(context, MainActivity::class.java).apply {
            // The per-sender data URI makes each sender's Intent distinct even when two request
            // codes collide, so FLAG_UPDATE_CURRENT cannot swap one sender's extras into another's
            // PendingIntent.
            action = ACTION_OPEN_CHAT
            data = Uri.parse("strangle://chat/$senderId")
            putExtra(EXTRA_FRIEND_ID,   senderId)
            putExtra(EXTRA_FRIEND_NAME, senderName)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pi = PendingIntent.getActivity(
            context, NOTIFICATION_ID_CHAT_BASE + Math.abs(senderId.hashCode() % 10000),
            openChatIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // 2) Use Custom Notification Sound from Raw Resources
        val soundUri = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.chat_notification)

        // 3) Build Notification
        val title = if (senderName.isNullOrBlank() || senderName == "Friend") "New Message" else senderName
        // A null or blank text falls back to a generic line, so the notification never shows an
        // empty body.
        val text = if (messageText.isNullOrBlank()) "You have a new message" else messageText

        // Compute unread badge count or use provided count
        val computedBadgeCount = badgeCount ?: (BadgeHelper.getBadgeCount(context) + 1).coerceAtLeast(1)

        // PRIORITY_HIGH and setSound apply only before Android 8.0; later, the importance and
        // sound of the chat channel decide.
        val builder = NotificationCompat.Builder(context, CHANNEL_CHAT_MESSAGES)
            .setSmallIcon(R.drawable.ic_strangle_logo)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH) // Heads-up capable
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setNumber(computedBadgeCount) // Inbox-style count
            .setSound(soundUri)
            .setContentIntent(pi)
            
        // Each sender has one slot, so new messages replace the previous notification instead of
        // piling up. Senders whose hashes leave the same remainder modulo 10000 share a slot.
        val notifId = NOTIFICATION_ID_CHAT_BASE + Math.abs(senderId.hashCode() % 10000)

        // The badge is written only after notify returns. When the permission is missing, the
        // exception skips the badge update as well.
        try {
            NotificationManagerCompat.from(context).notify(notifId, builder.build())
            // Update app badge
            BadgeHelper.setBadgeCount(context, computedBadgeCount)
        } catch (_: SecurityException) {}
    }

    /**
     * Builds a preview from a ChatMessage and shows it as a chat notification.
     */
    fun showChatMessageNotification(
        context: Context,
        message: ChatMessage,
        senderName: String = "Friend",
        badgeCount: Int? = null
    ) {
        // Media messages get a fixed label in place of their content. A document without a file
        // name shows "📄 Document", and other types use the text, or "New message" when it is
        // blank.
        val previewText = when (message.mediaType) {
            MediaType.IMAGE -> "📷 Photo"
            MediaType.VIDEO -> "🎥 Video"
            MediaType.AUDIO -> "🎤 Voice message"
            MediaType.DOCUMENT -> "📄 ${message.fileName ?: "Document"}"
            MediaType.CALL -> "📞 Call"
            else -> message.content.ifBlank { "New message" }
        }
        // Passing the message's senderId routes it to the same per-sender slot as a text
        // notification, so both kinds replace each other.
        showChatMessageNotification(context, message.senderId, senderName, previewText, badgeCount)
    }

    // ── Background Service Notification (required by Android for FGS) ──────────
    fun buildSyncServiceNotification(context: Context): Notification {
        // The Intent has no action, so MainActivity receives it as a plain launch.
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pi = PendingIntent.getActivity(
            context, NOTIFICATION_ID_SYNC_SERVICE, launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The notification is only returned here, never posted; whoever starts the service
        // attaches it.
        return NotificationCompat.Builder(context, CHANNEL_BACKGROUND_SERVICE)
            .setSmallIcon(R.drawable.ic_strangle_logo)
            .setContentTitle("Strangle")
            .setContentText("Connected in background")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setContentIntent(pi)
            .build()
    }

    /**
     * This must compute the ID exactly as showChatMessageNotification does. If either formula
     * changes alone, this method stops removing that sender's notification.
     */
    fun cancelChatNotificationsForFriend(context: Context, friendId: String) {
        // A hash of -123456789 gives remainder -6789, abs 6789, so this cancels ID 36789.
        val notifId = NOTIFICATION_ID_CHAT_BASE + Math.abs(friendId.hashCode() % 10000)
        // Any exception is swallowed, so cancelling a notification that is not showing does
        // nothing.
        try {
            NotificationManagerCompat.from(context).cancel(notifId)
        } catch (_: Exception) {}
    }

    /** Updates the app icon badge count. */
    fun updateBadgeCount(context: Context, count: Int) {
        // Both badge methods hand straight to BadgeHelper; only showChatMessageNotification also
        // reads the current count.
        BadgeHelper.setBadgeCount(context, count)
    }

    fun clearBadge(context: Context) {
        BadgeHelper.clearBadge(context)
    }

    // ── Marketing Broadcast Notification ──────────────────────────────────────
    /**
     * Shows a high-priority notification on [CHANNEL_MARKETING].
     *
     * The notification carries a PendingIntent that opens [MainActivity] with:
     *   - ACTION_MARKETING_BROADCAST — signals MainActivity to handle as a deep link /
     *     broadcast tap rather than a regular app launch.
     *   - EXTRA_ACTION_URL — the trimmed deep link URL (omitted from the Intent when
     *     null or blank).
     *
     * Each notification gets an ID derived from the title+body hash so different
     * broadcasts don't overwrite each other in the notification shade.
     */
    fun showMarketingNotification(
        context: Context,
        title: String?,
        body: String?,
        actionUrl: String? = null,
        imageUrl: String? = null
    ) {
        // A title or body that is null, empty or only whitespace falls back to default text. The
        // trimmed values are what the ID below is computed from.
        val displayTitle = title?.trim().takeIf { !it.isNullOrEmpty() } ?: "Strangle"
        val displayBody  = body?.trim().takeIf  { !it.isNullOrEmpty() } ?: "Open Strangle to see what's happening!"

        val tapIntent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_MARKETING_BROADCAST
            // A blank URL leaves both the data URI and the extra unset, so MainActivity gets only
            // the action.
            if (!actionUrl.isNullOrBlank()) {
                data = Uri.parse(actionUrl.trim())
                putExtra(EXTRA_ACTION_URL, actionUrl.trim())
            }
            // FLAG_ACTIVITY_SINGLE_TOP: if MainActivity is already on top, the
            // intent lands in onNewIntent rather than creating a second instance.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // Request code doubles as the notification ID.
        val reqCode = Math.abs((displayTitle + displayBody).hashCode() % 10000) + NOTIFICATION_ID_MARKETING_BASE
        // A differing data URL still makes a distinct PendingIntent even when two broadcasts share
        // this request code.
        val pi = PendingIntent.getActivity(
            context, reqCode, tapIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // BigTextStyle lets a long body expand in the shade. DEFAULT_ALL only affects devices
        // before Android 8.0.
        val notification = NotificationCompat.Builder(context, CHANNEL_MARKETING)
            .setSmallIcon(R.drawable.ic_strangle_logo)
            .setContentTitle(displayTitle)
            .setContentText(displayBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(displayBody))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_PROMO)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pi)
            .build()

        try {
            // Using reqCode as the notification ID keeps each broadcast's tap target and shade
            // slot paired one to one.
            NotificationManagerCompat.from(context).notify(reqCode, notification)
        } catch (_: SecurityException) { /* POST_NOTIFICATIONS not granted on Android 13+ */ }
    }
}
