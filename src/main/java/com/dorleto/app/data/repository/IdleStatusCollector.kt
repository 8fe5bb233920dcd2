package com.dorleto.app.data.repository

import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector to update match status when idle
 */
class IdleStatusCollector(
    private val repository: MatchingRepository
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The emitted string is ignored; any emission resets status to Idle.
        repository._matchStatus.value = MatchStatus.Idle
    }
}
