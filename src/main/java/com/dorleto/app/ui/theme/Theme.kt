/*
 * Builds the app's light and dark palettes and applies one of them to a composable subtree.
 * StrangleTheme uses the darkTheme flag to pick both a Material color scheme and a matching
 * StrangleColors set. It exposes the set through LocalStrangleColors and wraps the content in
 * MaterialTheme. Outside edit mode it also recolors the system status and navigation bars after
 * each successful composition.
 */
package com.dorleto.app.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Because isDark is true, the defaulted whatsappGreenSurface resolves to the dark variant, and
 * muted takes TextMuted.
 */
val DarkStrangleColors = StrangleColors(
    isDark = true,
    canvas = StrangleCanvas,
    surface = StrangleSurface,
    card = StrangleCard,
    border = StrangleBorder,
    textPrimary = Color.White,
    textSecondary = TextSecondary,
    textMuted = TextMuted,
    bottomBar = StrangleCanvas,
    bottomBarBorder = StrangleBorder.copy(alpha = 0.5f),
)

/**
 * Passes isDark = false, so whatsappGreenSurface picks the light variant; the other defaulted
 * colors match the dark set.
 */
val LightStrangleColors = StrangleColors(
    isDark = false,
    canvas = Color(0xFFF8FAFC),
    surface = Color.White,
    card = Color(0xFFF1F5F9),
    border = Color(0xFFE2E8F0),
    textPrimary = Color(0xFF0F172A),
    textSecondary = Color(0xFF64748B),
    textMuted = Color(0xFF94A3B8),
    bottomBar = Color.White,
    bottomBarBorder = Color(0xFFE2E8F0),
)

/**
 * A read with no provider above it gets the light set; being static, a change in the provided
 * value recomposes the whole provided subtree rather than only its readers.
 */
val LocalStrangleColors = staticCompositionLocalOf { LightStrangleColors }

private val StrangleDarkColorScheme = darkColorScheme(
    primary = StrangleCyan,
    onPrimary = StrangleCanvas,
    primaryContainer = StranglePurple,
    onPrimaryContainer = StrangleCream,
    secondary = StrangleMagenta,
    onSecondary = StrangleCream,
    secondaryContainer = StranglePurpleDeep,
    onSecondaryContainer = StrangleCream,
    tertiary = StrangleCream,
    onTertiary = StrangleCanvas,
    background = StrangleCanvas,
    onBackground = TextPrimary,
    surface = StrangleSurface,
    onSurface = TextPrimary,
    surfaceVariant = StrangleCard,
    onSurfaceVariant = TextSecondary,
    error = StrangleRed,
    onError = StrangleCream,
    outline = StrangleBorder,
)

private val StrangleLightColorScheme = lightColorScheme(
    primary = StrangleCyan,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE0F2FE),
    onPrimaryContainer = Color(0xFF0369A1),
    secondary = StrangleMagenta,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFCE7F3),
    onSecondaryContainer = Color(0xFFBE185D),
    tertiary = StranglePurple,
    onTertiary = Color.White,
    background = Color(0xFFF8FAFC),
    onBackground = Color(0xFF0F172A),
    surface = Color.White,
    onSurface = Color(0xFF0F172A),
    surfaceVariant = Color(0xFFF1F5F9),
    onSurfaceVariant = Color(0xFF475569),
    error = StrangleRed,
    onError = Color.White,
    outline = Color(0xFFE2E8F0),
)

@Composable
fun StrangleTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colorScheme = if (darkTheme) StrangleDarkColorScheme else StrangleLightColorScheme
    val strangleColors = if (darkTheme) DarkStrangleColors else LightStrangleColors
    val view = LocalView.current
    // In edit mode the view's context need not be an Activity, so the cast below is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the window colors follow
        // darkTheme whenever it changes.
        SideEffect {
            val window = (view.context as Activity).window
            val statusBarColor = if (darkTheme) StrangleCanvas else Color.White
            @Suppress("DEPRECATION")
            window.statusBarColor = statusBarColor.toArgb()
            window.navigationBarColor = (if (darkTheme) StrangleCanvas else Color.White).toArgb()
            WindowCompat.getInsetsController(window, view).apply {
                // A light appearance draws dark bar icons, so a light theme gets dark icons on the
                // white bars.
                isAppearanceLightStatusBars = !darkTheme
                isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }
    // The provider sits outside MaterialTheme, so content can read both the Material scheme and
    // the app colors.
    CompositionLocalProvider(LocalStrangleColors provides strangleColors) {
        MaterialTheme(
            colorScheme = colorScheme,
            content = content,
        )
    }
}
