/*
 * Holds one matched session: its match and room ids, the peer's profile, its state and pool,
 * optional organization and call-service details, and flags about the peer.
 */
package com.dorleto.app.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Each of the three boolean flags reads either the is-prefixed JSON key or the bare key, and is
 * written back under the is-prefixed one.
 */
data class MatchSession(
    val matchId: String,
    val roomId: String,
    val state: MatchState = MatchState.VOICE_ACTIVE,
    val poolType: PoolType = PoolType.GLOBAL,
    val organizationId: String? = null,
    val organizationName: String? = null,
    val peer: UserProfile,
    @SerializedName(value = "isInitiator", alternate = ["initiator"])
    val isInitiator: Boolean = false,
    val callServiceWsUrl: String? = null,
    val startedAt: String? = null,
    @SerializedName(value = "isFriend", alternate = ["friend"])
    val isFriend: Boolean = false,
    @SerializedName(value = "isFollowed", alternate = ["followed"])
    val isFollowed: Boolean = false
) : Serializable
