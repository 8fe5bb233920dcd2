package com.dorleto.app.data.model

import java.io.Serializable

/**
 * Response from requesting account deletion.
 */
data class AccountDeletionResponse(
    val message: String,
    val deletionRequestedAt: String? = null,
    val scheduledDeletionAt: String? = null,
    val gracePeriodDays: Int = 14,
    val pendingDeletion: Boolean = false
) : Serializable
