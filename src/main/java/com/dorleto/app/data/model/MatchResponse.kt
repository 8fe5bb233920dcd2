/*
 * Reports a match state with an optional message, session and queue position.
 */
package com.dorleto.app.data.model

data class MatchResponse(
    val status: MatchState,
    val message: String? = null,
    val session: MatchSession? = null,
    val queuePosition: Int? = null
)
