/*
 * Serializable record of a change to a conversation's retention policy, with an optional updater
 * id and time.
 */
package com.dorleto.app.data.model

import java.io.Serializable

data class RetentionPolicyUpdatedEvent(
    val conversationId: String,
    val retentionPolicy: RetentionPolicy,
    val updatedByUserId: String? = null,
    val updatedAt: String? = null
) : Serializable
