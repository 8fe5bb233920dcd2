/*
 * Holds the daily matching window as clock strings, plus a display label and time zone.
 */
package com.dorleto.app.data.model

import java.io.Serializable

/**
 * The default end 02:00:00 is earlier than the default start 19:00:00, so the default window runs
 * past midnight.
 */
data class MatchingScheduleInfo(
    val start: String = "19:00:00",
    val end: String = "02:00:00",
    val display: String = "7:00 PM – 2:00 AM IST",
    val timezone: String = "Asia/Kolkata",
) : Serializable
