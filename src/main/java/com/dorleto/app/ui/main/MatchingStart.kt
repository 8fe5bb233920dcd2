/*
 * Adds a pool-typed entry point on MatchingRepository that simply forwards to startMatch.
 */
package com.dorleto.app.ui.main

import com.dorleto.app.data.model.PoolType
import com.dorleto.app.data.repository.MatchingRepository

internal suspend fun MatchingRepository.startMatchInPool(type: PoolType) {
    startMatch(type)
}
