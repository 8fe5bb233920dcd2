package com.dorleto.app.ui.main

import androidx.compose.runtime.MutableState

import com.dorleto.app.data.model.Organization

/**
 * Verify Campus Email
 * Runs onVerify on the trimmed email while isResolving is set.
 * On success -> the organization is passed to onVerificationSuccess
 * On failure -> errorMessage gets the reason
 */
suspend fun verifyCampusEmailFirst(
    onVerify: suspend (String) -> Result<Organization>,
    trimmedEmail: String,
    isResolving: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    onVerificationSuccess: (Organization) -> Unit
) {
    // Clears any earlier error first, so a stale message is not shown while a new attempt
    // resolves.
    isResolving.value = true
    errorMessage.value = null
    
    val result = onVerify(trimmedEmail)
    // Reset before fold, so isResolving is already false when onVerificationSuccess runs.
    isResolving.value = false
    
    result.fold(
        onSuccess = { resolvedOrg -> onVerificationSuccess(resolvedOrg) },
        onFailure = { error ->
            errorMessage.value = error.message ?: "Verification failed"
        }
    )
}
