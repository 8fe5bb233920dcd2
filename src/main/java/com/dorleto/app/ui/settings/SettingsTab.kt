/*
 * Defines the settings sections, each pairing a label with a filled Material icon; declaration
 * order sets each section's ordinal and its place in entries and values().
 */
package com.dorleto.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.ui.graphics.vector.ImageVector

enum class SettingsTab(val label: String, val icon: ImageVector) {
    ACCOUNT("Account & Identity", Icons.Default.Person),
    NOTIFICATIONS("Notifications & Sounds", Icons.Default.Notifications),
    BLOCKED("Blocked Users", Icons.Default.Block),
    THEME("Theme & Appearance", Icons.Default.WbSunny),
    FEEDBACK("Feedback", Icons.Default.Feedback),
    CONTACT("Contact Us", Icons.Default.Mail),
    /**
     * Kotlin allows this trailing comma, so a new section can be appended below without editing
     * this line.
     */
    ABOUT("About Strangle", Icons.Default.Info),
}
