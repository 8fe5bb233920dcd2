/*
 * Sends a data URL as the new avatar, passes the updated profile to the caller and reports the
 * result in a toast. The pending crop URI is cleared only on success, so a failed upload leaves it
 * in place.
 */
package com.dorleto.app.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dorleto.app.data.model.UserProfile
import com.dorleto.app.data.repository.AuthRepository

suspend fun uploadAvatar(repository: AuthRepository, dataUrl: String, context: Context, onUserUpdated: (UserProfile) -> Unit, selectedCropUri: MutableState<Uri?>, isUpdatingAvatar: MutableState<Boolean>) {
    try {
        val res = repository.updateProfile(avatarUrl = dataUrl)
        if (res.isSuccess) {
            res.getOrNull()?.let { onUserUpdated(it) }
            android.widget.Toast.makeText(context, "1:1 Profile photo updated successfully!", android.widget.Toast.LENGTH_SHORT).show()
            selectedCropUri.value = null
        } else {
            // Uses the failure's own message, falling back to a fixed text when there is none.
            val error = res.exceptionOrNull()?.message ?: "Failed to upload photo"
            android.widget.Toast.makeText(context, error, android.widget.Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        android.widget.Toast.makeText(context, "Failed to update profile: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
    } finally {
        // The finally block ends the busy state whether the call succeeds, fails or throws.
        isUpdatingAvatar.value = false
    }
}
