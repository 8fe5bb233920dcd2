package com.dorleto.app.data.model

/** Response from GET /api/v1/users/generate-username */
data class UsernameGenerateResponse(
    val username: String
)
