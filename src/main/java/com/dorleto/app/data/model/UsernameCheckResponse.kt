package com.dorleto.app.data.model

/** Response from GET /api/v1/users/check-username */
data class UsernameCheckResponse(
    val available: Boolean,
    val username: String,
    val suggested: String? = null,
    val message: String? = null
)
