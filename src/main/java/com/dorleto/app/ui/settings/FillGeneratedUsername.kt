/*
 * Puts a server-generated username, or a local random one when the request fails, into the input
 * state and shows it in a toast.
 */
package com.dorleto.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorleto.app.core.util.UsernameGenerator
import com.dorleto.app.data.repository.AuthRepository

suspend fun fillGeneratedUsername(repository: AuthRepository, context: Context, usernameInput: MutableState<String>, isGeneratingUsername: MutableState<Boolean>) {
    val gen = repository.generateUsername()
    // Fall back to a locally generated name when the server request fails
    val name = gen.getOrNull() ?: UsernameGenerator.generateRandomStrangerName()
    usernameInput.value = name
    // Ends the busy state the caller set, and only after the new name is stored.
    isGeneratingUsername.value = false
    android.widget.Toast.makeText(context, "Generated: $name", android.widget.Toast.LENGTH_SHORT).show()
}
