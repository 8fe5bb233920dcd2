package com.dorleto.app.ui.chat

import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** "today at 14:05", "yesterday at 14:05" or "3 Mar at 14:05" for the server's UTC time; the input itself if it can't be read. */
internal fun formatLastSeenTime(lastSeenAt: String): String {
    val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    val date = runCatching { utc.parse(lastSeenAt.take(19)) }.getOrNull() ?: return lastSeenAt
    val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
    return when {
        DateUtils.isToday(date.time) -> "today at $time"
        DateUtils.isToday(date.time + DateUtils.DAY_IN_MILLIS) -> "yesterday at $time"
        else -> SimpleDateFormat("d MMM", Locale.getDefault()).format(date) + " at $time"
    }
}
