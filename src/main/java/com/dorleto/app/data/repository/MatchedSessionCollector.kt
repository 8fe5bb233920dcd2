package com.dorleto.app.data.repository

import com.dorleto.app.data.model.MatchSession

import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector to update match status when session is found
 */
class MatchedSessionCollector(
    private val repository: MatchingRepository
) : FlowCollector<MatchSession> {
    override suspend fun emit(value: MatchSession) {
        // Every emission overwrites the status, so the most recently emitted session wins.
        repository._matchStatus.value = MatchStatus.Matched(value)
    }
}
