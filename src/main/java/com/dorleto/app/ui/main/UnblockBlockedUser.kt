/*
 * Unblocks a user through the repository and, only on success, removes them from the shared
 * blocked list and shows a toast.
 */
package com.dorleto.app.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorleto.app.data.model.BlockedUserDto
import com.dorleto.app.data.repository.AuthRepository

internal suspend fun unblockBlockedUser(
    authRepository: AuthRepository?,
    user: BlockedUserDto,
    context: android.content.Context,
    blockedUsers: MutableState<List<BlockedUserDto>>
) {
    // A null repository returns with no change.
    val res = authRepository?.unblockUser(user.userId) ?: return
    if (res.isSuccess) {
        // Removes every entry with that userId.
        blockedUsers.value = blockedUsers.value.filter { it.userId != user.userId }
        Toast.makeText(context, "Unblocked", Toast.LENGTH_SHORT).show()
    }
}
