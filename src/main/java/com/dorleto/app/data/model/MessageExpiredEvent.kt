/*
 * Identifies an expired message by its message and conversation ids; Serializable.
 */
package com.dorleto.app.data.model

import java.io.Serializable

data class MessageExpiredEvent(
    val messageId: String,
    val conversationId: String
) : Serializable
