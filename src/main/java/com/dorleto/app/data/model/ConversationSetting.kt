/*
 * Stores a conversation's retention policy, HOURS_24 by default, plus an optional updater and
 * update time.
 */
package com.dorleto.app.data.model

import java.io.Serializable

data class ConversationSetting(
    val conversationId: String,
    val retentionPolicy: RetentionPolicy = RetentionPolicy.HOURS_24,
    val updatedByUserId: String? = null,
    val updatedAt: String? = null
) : Serializable
