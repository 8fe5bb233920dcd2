/*
 * Sends the new username to the auth repository, passes any returned profile to the caller's
 * callback on success, shows a short toast with the outcome, and then clears the saving flag.
 */
package com.dorleto.app.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorleto.app.data.model.UserProfile
import com.dorleto.app.data.repository.AuthRepository

suspend fun submitUsername(
    authRepository: AuthRepository,
    username: String,
    context: Context,
    onUserUpdated: (UserProfile) -> Unit,
    isSavingUsername: MutableState<Boolean>
) {
    val res = authRepository.updateProfile(username)
    if (res.isSuccess) {
        res.getOrNull()?.let { profile ->
            onUserUpdated(profile)
        }
        Toast.makeText(context, "Username updated to ${res.getOrNull()?.username}!", Toast.LENGTH_SHORT).show()
    } else {
        val message = res.exceptionOrNull()?.message ?: "Failed to update username"
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
    // Reached after either branch, so the saving flag is cleared on success and on failure alike.
    isSavingUsername.value = false
}
