/*
 * Identifies a saved message, with an optional saver id and a save time held as a string.
 */
package com.dorleto.app.data.model

import java.io.Serializable

data class MessageSavedEvent(
    val messageId: String,
    val conversationId: String,
    val savedByUserId: String? = null,
    val savedAt: String? = null
) : Serializable
