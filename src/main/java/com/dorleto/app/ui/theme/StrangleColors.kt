package com.dorleto.app.ui.theme

import androidx.compose.ui.graphics.Color

/** App-specific colors that follow light / dark theme. */
data class StrangleColors(
    val isDark: Boolean,
    val canvas: Color,
    val surface: Color,
    val card: Color,
    val border: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val bottomBar: Color,
    val bottomBarBorder: Color,
    val whatsappGreen: Color = WhatsAppGreen,
    val whatsappGreenLight: Color = WhatsAppGreenLight,
    val whatsappGreenSurface: Color = if (isDark) WhatsAppGreenSurfaceDark else WhatsAppGreenSurfaceLight,
    val accent: Color = StrangleMagenta,
    val muted: Color = textMuted,
)
