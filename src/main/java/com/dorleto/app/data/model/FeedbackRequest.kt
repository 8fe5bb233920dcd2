package com.dorleto.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Feedback request body; rating defaults to 5.
 */
data class FeedbackRequest(
    @SerializedName("category") val category: String? = null,
    @SerializedName("rating") val rating: Int = 5,
    @SerializedName("message") val message: String,
    @SerializedName("email") val email: String? = null
)
