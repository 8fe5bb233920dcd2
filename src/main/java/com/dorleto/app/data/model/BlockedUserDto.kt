/*
 * Serializable record of one blocked user, whose Gson field names match its property names
 * exactly.
 */
package com.dorleto.app.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * blockId, userId and username are required; avatar, gender and block time default to null.
 */
data class BlockedUserDto(
    @SerializedName("blockId") val blockId: String,
    @SerializedName("userId") val userId: String,
    @SerializedName("username") val username: String,
    @SerializedName("avatarUrl") val avatarUrl: String? = null,
    @SerializedName("gender") val gender: String? = null,
    @SerializedName("blockedAt") val blockedAt: String? = null
) : Serializable
