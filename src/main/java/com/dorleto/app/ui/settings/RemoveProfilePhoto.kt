/*
 * Asks the repository to clear the avatar, passes any returned profile to the caller, reports the
 * outcome in a toast, then ends the busy state.
 */
package com.dorleto.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorleto.app.data.model.UserProfile
import com.dorleto.app.data.repository.AuthRepository

suspend fun removeProfilePhoto(repository: AuthRepository, context: Context, onUserUpdated: (UserProfile) -> Unit, isUpdatingAvatar: MutableState<Boolean>) {
    val res = repository.updateProfile(removeAvatar = true)
    if (res.isSuccess) {
        // A success that carries a null profile skips the callback but still shows the removed
        // message.
        res.getOrNull()?.let { onUserUpdated(it) }
        android.widget.Toast.makeText(context, "Profile photo removed.", android.widget.Toast.LENGTH_SHORT).show()
    } else {
        android.widget.Toast.makeText(context, "Failed to remove photo", android.widget.Toast.LENGTH_SHORT).show()
    }
    isUpdatingAvatar.value = false
}
