/*
 * Identifies a message that is no longer saved, by its message and conversation ids.
 */
package com.dorleto.app.data.model

import java.io.Serializable

data class MessageUnsavedEvent(
    val messageId: String,
    val conversationId: String
) : Serializable
