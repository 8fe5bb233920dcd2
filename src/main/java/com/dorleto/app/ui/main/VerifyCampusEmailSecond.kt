package com.dorleto.app.ui.main

import androidx.compose.runtime.MutableState

import com.dorleto.app.data.model.Organization

/**
 * Verify Campus Email
 * Runs onVerify on the trimmed email while isResolving is set.
 * On success -> the organization is passed to onVerificationSuccess
 * On failure -> errorMessage gets the reason
 */
suspend fun verifyCampusEmailSecond(
    onVerify: suspend (String) -> Result<Organization>,
    trimmedEmail: String,
    isResolving: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    onVerificationSuccess: (Organization) -> Unit
) {
    // isResolving is set and the old error cleared before the call, so a retry does not show the
    // previous failure.
    isResolving.value = true
    errorMessage.value = null
    
    val result = onVerify(trimmedEmail)
    isResolving.value = false
    
    // A failure whose exception has no message falls back to "Verification failed", so
    // errorMessage is never left null on failure.
    result.fold(
        onSuccess = { resolvedOrg -> onVerificationSuccess(resolvedOrg) },
        onFailure = { error ->
            errorMessage.value = error.message ?: "Verification failed"
        }
    )
}
