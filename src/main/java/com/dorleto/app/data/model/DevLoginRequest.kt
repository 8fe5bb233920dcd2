package com.dorleto.app.data.model

// Dev login request body; role defaults to ROLE_USER
data class DevLoginRequest(
    val email: String,
    val username: String? = null,
    val gender: String? = null,
    val role: String = "ROLE_USER",
    val deviceId: String
)
