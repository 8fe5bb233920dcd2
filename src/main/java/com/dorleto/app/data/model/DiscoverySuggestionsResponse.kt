/*
 * Holds a batch of person suggestions for discovery, read by Gson through the SerializedName keys,
 * with generation and expiry times kept as strings.
 */
package com.dorleto.app.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Fields missing from the payload fall back to an empty list and zero.
 */
data class DiscoverySuggestionsResponse(
    @SerializedName("suggestions") val suggestions: List<PersonSuggestionDto> = emptyList(),
    @SerializedName("totalReturned") val totalReturned: Int = 0,
    @SerializedName("generatedAt") val generatedAt: String? = null,
    @SerializedName("expiresAt") val expiresAt: String? = null
) : Serializable
