package com.dorleto.app.core.util

import java.util.Calendar
import java.util.TimeZone
import kotlin.ranges.coerceAtLeast

/**
 * Utility mapping system scheduling for automatic matching hours:
 * 7:00 PM IST to 2:00 AM IST
 */
object MatchingScheduleUtil {

    /** India Standard Time zone */
    val IST_ZONE: TimeZone = TimeZone.getTimeZone("Asia/Kolkata")

    /** Checks if current IST time is between 19:00:00 (7 PM) and 02:00:00 (2 AM) */
    fun isWithinAutomaticSchedule(epochMillis: Long = System.currentTimeMillis()): Boolean {
        val cal = Calendar.getInstance(IST_ZONE).apply {
            timeInMillis = epochMillis
        }
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val minute = cal.get(Calendar.MINUTE)
        val second = cal.get(Calendar.SECOND)

        val timeInSeconds = (hour * 3600) + (minute * 60) + second
        val startSeconds = 19 * 3600 // 68400 (7 PM)
        val endSeconds = 2 * 3600   // 7200 (2 AM)

        // The window spans midnight, so OR is used. Start is inclusive, end exclusive: 23:30 is
        // 84600 ≥ 68400 (in), 01:59:59 is 7199 < 7200 (in), 02:00:00 is out.
        return timeInSeconds >= startSeconds || timeInSeconds < endSeconds
    }

    /** Computes the delay in ms until next 7 PM or 2 AM transition in IST */
    fun getMsUntilNextIstBoundary(epochMillis: Long = System.currentTimeMillis()): Long {
        val cal = Calendar.getInstance(IST_ZONE).apply {
            timeInMillis = epochMillis
        }
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val minute = cal.get(Calendar.MINUTE)
        val second = cal.get(Calendar.SECOND)
        val millis = cal.get(Calendar.MILLISECOND)

        val currentSecondsInDay = (hour * 3600.0) + (minute * 60.0) + second + (millis / 1000.0)

        val startSeconds = 19 * 3600.0 // 7 PM (68400)
        val endSeconds = 2 * 3600.0   // 2 AM (7200)

        // Exactly 19:00:00.000 falls to the last branch. At 20:00 the target is 7200 + 86400 =
        // 93600, giving 93600 − 72000 = 21600 s (6 h); at 01:00 it is 7200 − 3600 = 3600 s.
        val targetSeconds = when {
            currentSecondsInDay < endSeconds -> endSeconds // It's before 2 AM, so target is 2 AM
            currentSecondsInDay < startSeconds -> startSeconds // It's between 2 AM and 7 PM, so target is 7 PM
            else -> endSeconds + (24 * 3600) // It's after 7 PM, so target is next day 2 AM
        }

        // Truncated to whole ms. The result is always at least 800 ms, so a recheck lands just
        // past the boundary.
        val diffInMs = ((targetSeconds - currentSecondsInDay) * 1000.0).toLong()
        
        // At least 500 ms, plus a 300 ms buffer past the boundary
        return (diffInMs.coerceAtLeast(500L)) + 300L
    }

    const val UNAVAILABLE_MESSAGE = "Strangle Live starts between 7pm to 2am only"
}
