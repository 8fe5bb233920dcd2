package com.dorleto.app.data.repository

import com.dorleto.app.data.model.PoolType

/**
 * Component to fetch match stats specifically
 */
class FetchStatsLoader(
    private val repository: MatchingRepository,
    private val poolType: PoolType,
    private val orgId: String?
) {
    suspend operator fun invoke() {
        // Any failure is swallowed here, leaving the last loaded stats in place.
        try {
            // For the ORGANIZATION pool, use the given org ID or fall back to the user's organization
            val effectiveOrgId = if (poolType == PoolType.ORGANIZATION) {
                // If both IDs are null, the ORGANIZATION request is still sent with a null org ID.
                orgId ?: repository._myOrganization.value?.id
            } else {
                // Other pools don't use an org ID
                null
            }

            val res = repository.apiService.getMatchStats(poolType.name, effectiveOrgId)
            if (res.isSuccessful) {
                // A failed response or null body/data keeps the old stats instead of clearing
                // them.
                res.body()?.data?.let { repository._matchStats.value = it }
            }
        } catch (e: Exception) {
            // Ignore stats fetch error
        }
    }
}
