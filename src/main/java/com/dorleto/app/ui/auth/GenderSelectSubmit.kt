/*
 * Runs one onboarding submission. It sets loading and clears any earlier error, suspends on
 * completeOnboarding, then clears loading and either calls onComplete or stores the failure
 * message in the caller-owned state.
 */
package com.dorleto.app.ui.auth

import androidx.compose.runtime.MutableState

import com.dorleto.app.data.repository.AuthRepository

internal suspend inline fun submitGenderSelection(
    authRepository: AuthRepository,
    gender: String,
    customUsername: String,
    noinline onComplete: () -> Unit,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
) {
    isLoading.value = true
    errorMessage.value = null

    val result =
        authRepository.completeOnboarding(
            gender = gender,
            // An empty username is sent as null.
            username = customUsername.ifEmpty { null },
        )

    // Loading is cleared before the branch, so it resets for both a successful and a failed
    // Result.
    isLoading.value = false

    if (result.isSuccess) {
        onComplete()
    } else {
        errorMessage.value =
            result.exceptionOrNull()?.message ?: "Failed to save profile"
    }
}
