package com.dorleto.app.data.repository

/**
 * Component that refreshes matching availability for the next match
 */
class NextMatchAvailabilityLoader(
    private val repository: MatchingRepository
) {
    suspend operator fun invoke() {
        // Holds no state of its own, so repeated invocations are fine.
        repository.fetchMatchingAvailability()
    }
}
