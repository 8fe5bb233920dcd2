/*
 * Defines the main screen's tabs, each pairing a title with an outlined icon; every entry here
 * keeps the default StrangleCyan accent.
 */
package com.dorleto.app.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.dorleto.app.ui.theme.StrangleCyan

/**
 * Entry order sets each tab's ordinal and its position in entries.
 */
enum class MainTab(
    val title: String,
    val icon: ImageVector,
    val selectedAccent: Color = StrangleCyan,
) {
    HOME("Home", Icons.Outlined.Home),
    CHATS("Chats", Icons.Outlined.Forum),
    SEARCH("Search", Icons.Outlined.Search),
    PROFILE("Profile", Icons.Outlined.Person)
}
