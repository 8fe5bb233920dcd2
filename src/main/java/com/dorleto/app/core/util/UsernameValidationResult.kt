package com.dorleto.app.core.util

/**
 * Result class holding the outcome of a username validation
 */
data class UsernameValidationResult(
    val isValid: Boolean,
    val error: String? = null
)
