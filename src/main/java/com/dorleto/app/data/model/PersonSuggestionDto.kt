/*
 * Describes one suggested person, with each SerializedName fixing the JSON key Gson uses for that
 * field.
 */
package com.dorleto.app.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only id and username are required; the other fields are optional, such as the avatar and
 * organization details, and carry defaults like NONE for relationshipStatus and zero mutual
 * connections.
 */
data class PersonSuggestionDto(
    @SerializedName("id") val id: String,
    @SerializedName("username") val username: String,
    @SerializedName("avatarUrl") val avatarUrl: String? = null,
    @SerializedName("gender") val gender: Gender = Gender.UNSPECIFIED,
    @SerializedName("organizationName") val organizationName: String? = null,
    @SerializedName("isOrgVerified") val isOrgVerified: Boolean = false,
    @SerializedName("mutualConnectionsCount") val mutualConnectionsCount: Int = 0,
    @SerializedName("relationshipStatus") val relationshipStatus: String = "NONE",
    @SerializedName("displayContext") val displayContext: String = "",
    @SerializedName("isOnline") val isOnline: Boolean = false
) : Serializable
