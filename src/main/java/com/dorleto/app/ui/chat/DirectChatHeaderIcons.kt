/*
 * Provides the icon and placeholder slots of the direct chat header as composable lambdas, ready
 * to hand to buttons and the search field. Slots with fixed colours live in one object, so each
 * lambda is built once and shared by every use. Slots that follow the theme are made by functions
 * that close over the passed StrangleColors and return a fresh lambda on every call.
 */
package com.dorleto.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.dorleto.app.ui.theme.StrangleColors
import com.dorleto.app.ui.theme.StrangleCyan
import com.dorleto.app.ui.theme.TextSecondary

// Icon contents of the chat header's buttons. Those that need no theme colours are fixed singletons.

internal object DirectChatHeaderIcons {
    /** Forward the selected messages. */
    val forwardIcon: @Composable () -> Unit = { Icon(Icons.Filled.Share, "Forward", tint = StrangleCyan) }
    /** Delete the selected messages. */
    val deleteIcon: @Composable () -> Unit = { Icon(Icons.Filled.Delete, "Delete", tint = Color(0xFFEF4444)) }
    /** Previous search match. */
    val previousMatchIcon: @Composable () -> Unit = { Icon(Icons.Filled.KeyboardArrowUp, "Previous match", tint = TextSecondary) }
    /** Next search match. */
    val nextMatchIcon: @Composable () -> Unit = { Icon(Icons.Filled.KeyboardArrowDown, "Next match", tint = TextSecondary) }
    /** Voice call. */
    val voiceCallIcon: @Composable () -> Unit = { Icon(Icons.Filled.Call, "Voice call", tint = StrangleCyan) }
    /** Video call. */
    val videoCallIcon: @Composable () -> Unit = { Icon(Icons.Filled.Videocam, "Video call", tint = StrangleCyan) }
}

/**
 * Leaving selection mode shows a cross, while closing search uses a back arrow; both take the
 * theme's primary text colour.
 */
internal fun DirectChatSelectionCloseIcon(colors: StrangleColors): @Composable () -> Unit =
    { Icon(Icons.Filled.Close, "Cancel selection", tint = colors.textPrimary) }

/**
 * The auto-mirrored arrow flips to point the other way in right-to-left layouts.
 */
internal fun DirectChatSearchCloseIcon(colors: StrangleColors): @Composable () -> Unit =
    { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Close search", tint = colors.textPrimary) }

/**
 * Placeholder of the search field, in the secondary text colour so it reads fainter than typed
 * text.
 */
internal fun DirectChatSearchPlaceholder(colors: StrangleColors): @Composable () -> Unit =
    { Text("Search messages...", color = colors.textSecondary, fontSize = 14.sp) }

/**
 * The same arrow as closing search, announced as "Back" because here it leaves the chat.
 */
internal fun DirectChatBackIcon(colors: StrangleColors): @Composable () -> Unit =
    { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = colors.textPrimary) }

/**
 * Search and menu glyphs follow the theme's primary colour, unlike the match arrows in the object,
 * which use the fixed TextSecondary.
 */
internal fun DirectChatSearchIcon(colors: StrangleColors): @Composable () -> Unit =
    { Icon(Icons.Filled.Search, "Search", tint = colors.textPrimary) }

internal fun DirectChatMenuIcon(colors: StrangleColors): @Composable () -> Unit =
    { Icon(Icons.Filled.MoreVert, "More options", tint = colors.textPrimary) }
