package com.dorleto.app.data.model

// ==================== Matchmaking Stats ====================
data class MatchmakingStats(
    val oppositeQueueCount:  Long = 0,
    val myQueueCount:        Long = 0,
    val totalQueueCount:     Long = 0,
    val activeCallUsersCount: Long = 0,
    val activeMatchesCount:  Long = 0,
    val totalActiveMatchingUsers: Long = 0,
    val userGender:          String? = null,
    val oppositeGender:      String? = null,
    val poolType:            PoolType = PoolType.GLOBAL,
    val organizationId:      String? = null,
    val showDiscoveryPill:   Boolean = true
)
