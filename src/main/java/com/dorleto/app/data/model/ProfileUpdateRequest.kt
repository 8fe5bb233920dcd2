/*
 * Carries a partial profile update where a caller can leave any nullable field unset.
 */
package com.dorleto.app.data.model

import com.google.gson.annotations.SerializedName

data class ProfileUpdateRequest(
    @SerializedName("username") val username: String? = null,
    @SerializedName("avatarUrl") val avatarUrl: String? = null,
    @SerializedName("removeAvatar") val removeAvatar: Boolean? = null
)
