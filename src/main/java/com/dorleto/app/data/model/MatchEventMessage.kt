/*
 * Carries a typed match event with an optional, untyped payload.
 */
package com.dorleto.app.data.model

data class MatchEventMessage(
    val type: String,
    val matchId: String? = null,
    val payload: Any? = null,
    val timestamp: String? = null
)
