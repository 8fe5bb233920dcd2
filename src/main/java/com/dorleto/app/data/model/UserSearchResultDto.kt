package com.dorleto.app.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One row of GET api/v1/social/search. hasOutstandingRequest is also set locally once an
 * invitation to this user has been sent.
 */
data class UserSearchResultDto(
    @SerializedName("id") val id: String,
    @SerializedName("userId") val userId: String,
    @SerializedName("username") val username: String,
    @SerializedName("avatarUrl") val avatarUrl: String? = null,
    @SerializedName("avatarVersion") val avatarVersion: Long? = null,
    @SerializedName("verifiedByAdmin") val verifiedByAdmin: Boolean = false,
    @SerializedName("isOrganizationAdmin") val isOrganizationAdmin: Boolean = false,
    @SerializedName("gender") val gender: Gender = Gender.UNSPECIFIED,
    @SerializedName("organizationName") val organizationName: String? = null,
    @SerializedName("relationshipStatus") val relationshipStatus: String = "NONE",
    @SerializedName("hasOutstandingRequest") val hasOutstandingRequest: Boolean = false
) : Serializable
