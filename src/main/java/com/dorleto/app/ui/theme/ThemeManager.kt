/*
 * Holds the theme choice as Compose state and persists it in private shared preferences. init
 * restores the saved mode, falling back to an older boolean key, and every setter funnels into
 * setThemeMode. Any mode other than "dark" or "light" follows the system night setting.
 */
package com.dorleto.app.ui.theme

import android.content.Context
import androidx.compose.runtime.mutableStateOf

object ThemeManager {
    private const val PREFS_NAME = "strangle_theme_prefs"
    private const val KEY_IS_DARK = "key_is_dark_theme"
    private const val KEY_THEME_MODE = "key_theme_mode" // light / dark / system

    // 当前主题模式：system(默认) / light / dark
    val themeMode = mutableStateOf("system")

    // 最终解析后的暗色状态
    val isDarkTheme = mutableStateOf(false)

    fun isSystemDark(context: Context): Boolean {
        val uiMode = context.resources.configuration.uiMode
        // Only the night bits are compared, so an undefined night mode counts as light.
        return (uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
    }

    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_THEME_MODE, null)
        val mode = when {
            saved != null -> saved
            // The legacy boolean is consulted only when no mode string was saved.
            prefs.contains(KEY_IS_DARK) -> {
                // 向后兼容：旧版的 is_dark=true 解析为 dark，否则默认 light
                if (prefs.getBoolean(KEY_IS_DARK, false)) "dark" else "light"
            }
            else -> "system"
        }
        themeMode.value = mode
        isDarkTheme.value = when (mode) {
            "dark" -> true
            "light" -> false
            else -> isSystemDark(context)
        }
    }

    /**
     * Passing the caller's live system flag lets "system" track configuration changes, whereas
     * isDarkTheme is resolved only when set.
     */
    fun resolveDarkTheme(context: Context, systemDark: Boolean): Boolean {
        return when (themeMode.value) {
            "dark" -> true
            "light" -> false
            else -> systemDark
        }
    }

    fun setThemeMode(context: Context, mode: String) {
        themeMode.value = mode
        isDarkTheme.value = when (mode) {
            "dark" -> true
            "light" -> false
            else -> isSystemDark(context)
        }
        // Both keys are written, but init prefers the string, so the stored boolean is ignored
        // while it exists.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_THEME_MODE, mode)
            .putBoolean(KEY_IS_DARK, isDarkTheme.value)
            .apply()
    }

    fun toggleTheme(context: Context) {
        // Toggling always leaves an explicit mode; for example, "system" while dark becomes
        // "light".
        setDarkTheme(context, !isDarkTheme.value)
    }

    fun setDarkTheme(context: Context, isDark: Boolean) {
        setThemeMode(context, if (isDark) "dark" else "light")
    }
}
