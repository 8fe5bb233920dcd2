/*
 * Describes whether matching is open, the schedule mode and window, and an optional reason.
 */
package com.dorleto.app.data.model

import java.io.Serializable

/**
 * Every field has a default, so a bare instance reads as disabled under AUTO.
 */
data class MatchingAvailabilityDto(
    val enabled: Boolean = false,
    val mode: MatchingScheduleMode = MatchingScheduleMode.AUTO,
    val currentIstTime: String? = null,
    val schedule: MatchingScheduleInfo = MatchingScheduleInfo(),
    val reason: String? = null,
) : Serializable
