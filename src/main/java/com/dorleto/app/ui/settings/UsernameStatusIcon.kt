/*
 * Picks one small status indicator for the username field from three shared states. It shows a
 * spinner while a check runs, a green check for an available new name, a red error for a rejected
 * one, or nothing.
 */
package com.dorleto.app.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorleto.app.data.model.UserProfile
import com.dorleto.app.ui.theme.StrangleCyan
import com.dorleto.app.ui.theme.StrangleGreen
import com.dorleto.app.ui.theme.StrangleRed

@Composable
internal fun UsernameStatusIcon(
    currentUser: UserProfile?,
    isCheckingUsername: MutableState<Boolean>,
    isUsernameAvailable: MutableState<Boolean?>,
    usernameInput: MutableState<String>
) {
        // Branches are tried in order, so the spinner wins over any stale availability result
        // while checking is true.
        when {
            isCheckingUsername.value -> CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = StrangleCyan
            )
            // Input equal to the current username shows no check even when marked available. With
            // no current user, the right side is null, so any available input gets the check.
            isUsernameAvailable.value == true && usernameInput.value != currentUser?.username -> Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = "Available",
                tint = StrangleGreen,
                modifier = Modifier.size(20.dp)
            )
            isUsernameAvailable.value == false -> Icon(
                imageVector = Icons.Default.Error,
                contentDescription = "Invalid",
                tint = StrangleRed,
                modifier = Modifier.size(20.dp)
            )
            else -> { /* show nothing */ }
        }
    }
