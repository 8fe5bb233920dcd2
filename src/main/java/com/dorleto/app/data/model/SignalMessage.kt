/*
 * Serializable signaling envelope identified by a type string, with an optional room, sender,
 * recipient, timestamp and an untyped payload.
 */
package com.dorleto.app.data.model

import java.io.Serializable

data class SignalMessage(
    val type: String,
    val roomId: String? = null,
    val senderId: String? = null,
    val recipientId: String? = null,
    val payload: Any? = null,
    val timestamp: String? = null
): Serializable
