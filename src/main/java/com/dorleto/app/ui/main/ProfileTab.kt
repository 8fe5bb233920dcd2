/*
 * Shows the signed-in user's profile: avatar, username, email, an optional gender tag and a campus
 * line, plus a button that hands off to Settings. The user comes from the Authenticated auth
 * state, otherwise from currentUser. The campus line prefers the matching repository's
 * organization name over the one stored on the user. Both sources are collected as state, so the
 * tab updates when either changes.
 */
package com.dorleto.app.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorleto.app.core.util.StrangleUserAvatar
import com.dorleto.app.data.model.Gender
import com.dorleto.app.data.repository.AuthRepository
import com.dorleto.app.data.repository.AuthState
import com.dorleto.app.data.repository.MatchingRepository
import com.dorleto.app.ui.theme.StrangleColors

/**
 * PROFILE: the signed-in user's avatar, username, email, gender and campus, and the way to Settings.
 */
@Composable
internal fun ProfileTab(
    authRepository: AuthRepository,
    matchingRepository: MatchingRepository,
    colors: StrangleColors,
    onSettings: () -> Unit,
) {
    val authState by authRepository.authState.collectAsState()
    val myOrganization by matchingRepository.myOrganization.collectAsState()
    // If the auth state isn't Authenticated, currentUser is used. If that is null too, the avatar
    // and an empty "@" name still render.
    val user = (authState as? AuthState.Authenticated)?.user ?: authRepository.currentUser

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Username falls back to an empty string, so the avatar is always given a non-null name.
        StrangleUserAvatar(avatarUrl = user?.avatarUrl, username = user?.username.orEmpty(), size = 96.dp, showBorder = true)
        Text("@${user?.username.orEmpty()}", color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        user?.email?.let { Text(it, color = colors.textSecondary, fontSize = 13.sp) }
        // The tag shows only for MALE or FEMALE. Since that requires user to be non-null, the next
        // line can read user.gender directly.
        if (user?.gender == Gender.MALE || user?.gender == Gender.FEMALE) {
            val isFemale = user.gender == Gender.FEMALE
            // Same two tints as the suggestion cards, with the same 15% alpha background.
            val tint = if (isFemale) Color(0xFFF472B6) else Color(0xFF22D3EE)
            Surface(shape = RoundedCornerShape(10.dp), color = tint.copy(alpha = 0.15f)) {
                GenderTagText(isFemale = isFemale, tagColor = tint)
            }
        }
        (myOrganization?.name ?: user?.organizationName)?.let { Text(it, color = colors.textSecondary, fontSize = 13.sp) }
        // Only navigates through onSettings; nothing in this tab edits the profile.
        Button(onClick = onSettings) {
            Icon(Icons.Outlined.Settings, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Settings")
        }
    }
}
