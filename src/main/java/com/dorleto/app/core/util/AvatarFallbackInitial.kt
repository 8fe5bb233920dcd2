/*
 * Draws the letter placeholder; StrangleUserAvatar passes the name's first letter, uppercased,
 * sized at 0.4 of the avatar's dp value.
 */
package com.dorleto.app.core.util

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import com.dorleto.app.ui.theme.StrangleBrandGradient

/** Stands in for a missing or unloadable avatar: the initial in white on the brand gradient. */
@Composable
internal fun AvatarFallbackInitial(initial: String, fontSize: TextUnit) {
    // The gradient fills the parent, and the round shape comes from the caller's clip.
    Box(Modifier.fillMaxSize().background(StrangleBrandGradient), contentAlignment = Alignment.Center) {
        // A blank name gives an empty initial, which leaves only the gradient.
        Text(initial, color = Color.White, fontSize = fontSize, fontWeight = FontWeight.Bold)
    }
}
