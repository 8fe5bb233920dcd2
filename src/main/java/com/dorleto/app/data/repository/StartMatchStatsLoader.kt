package com.dorleto.app.data.repository

import com.dorleto.app.data.model.PoolType

/**
 * Component that loads match stats when a match starts
 */
class StartMatchStatsLoader(
    private val repository: MatchingRepository,
    private val poolType: PoolType,
    private val effectiveOrgId: String?
) {
    suspend operator fun invoke() {
        // The org ID is passed through unchanged to fetchStats.
        repository.fetchStats(poolType, effectiveOrgId)
    }
}
