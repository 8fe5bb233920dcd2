/*
 * Shows a three-dot button in a top app bar and, when tapped, a dropdown menu with theme, profile
 * and logout items. A local boolean state controls whether the menu is open. Each item's click
 * handler closes the menu first and then does its action: it toggles the theme through
 * ThemeManager with the given context, selects the profile tab through onTabSelected, or calls
 * onLogout. Small private composables draw each item's label and icon, choosing the theme wording
 * and icon from colors.isDark.
 */
package com.dorleto.app.ui.main

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import com.dorleto.app.ui.theme.StrangleColors
import com.dorleto.app.ui.theme.StrangleRed
import com.dorleto.app.ui.theme.ThemeManager

// Top app bar actions: a menu button that opens the theme / profile / logout dropdown.
@Composable
internal fun RowScope.TopAppBarActions(
    colors: StrangleColors,
    context: Context,
    onTabSelected: (MainTab) -> Unit,
    onLogout: () -> Unit
) {
    // Plain remember keeps the flag across recompositions but not across recreation, so after a
    // configuration change the menu starts closed.
    var showMainMenu by remember {
        mutableStateOf(false)
    }
    Box(contentAlignment = Alignment.TopStart) {
        // There are no keys because the lambda only writes the remembered state, which stays the
        // same object for this composition.
        val onMenuClick = remember {
            {
                showMainMenu = true
                Unit
            }
        }
        IconButton(
            onClick = onMenuClick,
            modifier = Modifier,
            enabled = true
        ) {
            MenuIconContent(colors)
        }
        // An outside tap or the back press calls this to close the menu, since DropdownMenu never
        // clears expanded by itself.
        val onDismissRequest = remember {
            {
                showMainMenu = false
                Unit
            }
        }
        DropdownMenu(
            expanded = showMainMenu,
            onDismissRequest = onDismissRequest,
            modifier = Modifier.background(colors.surface),
            offset = DpOffset.Zero
        ) {
            // Keyed on context so a new context gets a fresh lambda instead of toggling through
            // one captured earlier.
            val onThemeClick = remember(context) {
                {
                    showMainMenu = false
                    ThemeManager.toggleTheme(context)
                    Unit
                }
            }
            DropdownMenuItem(
                text = { ThemeMenuText(colors) },
                onClick = onThemeClick,
                leadingIcon = { ThemeMenuIcon(colors) }
            )
            // Keyed on onTabSelected so a new callback from the caller replaces the captured one,
            // and the click never calls a stale handler.
            val onProfileClick = remember(onTabSelected) {
                {
                    showMainMenu = false
                    onTabSelected(MainTab.PROFILE)
                    Unit
                }
            }
            DropdownMenuItem(
                text = { ProfileMenuText(colors) },
                onClick = onProfileClick,
                leadingIcon = { ProfileMenuIcon() }
            )
            // Keyed on onLogout for the same reason: the remembered lambda is rebuilt whenever the
            // caller passes a different callback.
            val onLogoutClick = remember(onLogout) {
                {
                    showMainMenu = false
                    onLogout()
                    Unit
                }
            }
            DropdownMenuItem(
                text = { LogoutMenuText() },
                onClick = onLogoutClick,
                leadingIcon = { LogoutMenuIcon() }
            )
        }
    }
}

/**
 * The button shows only an icon, so "Menu" is its accessibility label.
 */
@Composable
private fun MenuIconContent(colors: StrangleColors) = Icon(Icons.Outlined.MoreVert, contentDescription = "Menu", tint = colors.textPrimary)

// The item offers the other theme: light when the dark palette is showing, and the reverse.
@Composable
private fun ThemeMenuText(colors: StrangleColors) = Text(if (colors.isDark) "Light mode" else "Dark mode", color = colors.textPrimary)

/**
 * The icon follows the same rule as the text: it shows a sun icon on the dark palette and a moon
 * icon on the light one. It has no description because the text already labels the item.
 */
@Composable
private fun ThemeMenuIcon(colors: StrangleColors) =
    Icon(if (colors.isDark) Icons.Outlined.LightMode else Icons.Outlined.DarkMode, contentDescription = null, tint = colors.textPrimary)

@Composable
private fun ProfileMenuText(colors: StrangleColors) = Text("Profile", color = colors.textPrimary)

/**
 * No tint is given, so the icon uses the default content colour rather than colors.textPrimary.
 */
@Composable
private fun ProfileMenuIcon() = Icon(Icons.Outlined.Person, contentDescription = null)

/**
 * Logout is drawn in StrangleRed whatever the theme, and its icon below uses the same colour.
 */
@Composable
private fun LogoutMenuText() = Text("Logout", color = StrangleRed)

@Composable
private fun LogoutMenuIcon() = Icon(Icons.AutoMirrored.Outlined.Logout, contentDescription = null, tint = StrangleRed)
