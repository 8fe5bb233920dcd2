/*
 * States of a match search: idle, searching, matched with a session, or an error message.
 */
package com.dorleto.app.data.repository

import com.dorleto.app.data.model.MatchSession

sealed class MatchStatus {
    object Idle : MatchStatus()
    object Searching : MatchStatus()
    data class Matched(val session: MatchSession) : MatchStatus()
    data class Error(val message: String) : MatchStatus()
}
