/*
 * Lists the ways the matching schedule can be applied.
 */
package com.dorleto.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Wire names match the constant names exactly.
 */
enum class MatchingScheduleMode {
    @SerializedName("AUTO") AUTO,
    @SerializedName("FORCE_ENABLED") FORCE_ENABLED,
    @SerializedName("FORCE_DISABLED") FORCE_DISABLED,
}
