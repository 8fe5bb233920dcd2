/*
 * Lists the stages a match session can be in, from waiting through voice and video negotiation to
 * ending, reporting or blocking.
 */
package com.dorleto.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Each wire name equals its constant's name, so renaming a constant keeps the JSON value.
 */
enum class MatchState {
    @SerializedName("WAITING") WAITING,
    @SerializedName("MATCHED") MATCHED,
    @SerializedName("VOICE_ACTIVE") VOICE_ACTIVE,
    @SerializedName("VIDEO_REQUESTED") VIDEO_REQUESTED,
    @SerializedName("VIDEO_ACCEPTED") VIDEO_ACCEPTED,
    @SerializedName("VIDEO_DECLINED") VIDEO_DECLINED,
    @SerializedName("VIDEO_ACTIVE") VIDEO_ACTIVE,
    @SerializedName("ENDED") ENDED,
    @SerializedName("REPORTED") REPORTED,
    @SerializedName("BLOCKED") BLOCKED
}
