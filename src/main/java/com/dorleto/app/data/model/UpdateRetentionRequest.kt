package com.dorleto.app.data.model

/**
 * Gson writes the policy by its SerializedName, e.g. "24_HOURS".
 */
data class UpdateRetentionRequest(
    val retentionPolicy: RetentionPolicy
)
