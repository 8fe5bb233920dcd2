/*
 * Sign-in result with token and user profile; token type defaults to Bearer, expiry to 86400.
 */
package com.dorleto.app.data.model

data class AuthResponse(
    val token: String,
    val tokenType: String = "Bearer",
    val expiresIn: Long = 86400L,
    val user: UserProfile,
    val requiresOnboarding: Boolean = false
)
