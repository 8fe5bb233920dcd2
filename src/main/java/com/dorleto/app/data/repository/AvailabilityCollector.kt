/*
 * Mirrors a flow into the repository, making each collected availability value its current
 * matching-availability state.
 */
package com.dorleto.app.data.repository

import com.dorleto.app.data.model.MatchingAvailabilityDto

import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector to update matching availability state
 */
class AvailabilityCollector(
    private val repository: MatchingRepository
) : FlowCollector<MatchingAvailabilityDto> {
    override suspend fun emit(value: MatchingAvailabilityDto) {
        // Plain overwrite, so only the latest emission is kept.
        repository._matchingAvailability.value = value
    }
}
