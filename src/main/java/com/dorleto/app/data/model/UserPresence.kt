package com.dorleto.app.data.model

/**
 * lastSeenAt is null when the server sends none.
 */
data class UserPresence(
    val userId: String,
    val isOnline: Boolean,
    val lastSeenAt: String? = null
)
