package com.dorleto.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// ═══════════════════════════════════════════════════════════════════════════
//  STRANGLE DESIGN SYSTEM — Cyan → Purple → Magenta
// ═══════════════════════════════════════════════════════════════════════════

// ── Primary Brand Gradient Colors ───────────────────────────────────────────
val StrangleCyan       = Color(0xFF02A5DB)   // ⬤ Primary — electric cyan
/**
 * Values are 0xAARRGGBB and every color here starts with FF, so all are fully opaque; e.g.
 * 0xFF38BDF8 is red 38, green BD, blue F8.
 */
val StrangleCyanLight  = Color(0xFF38BDF8)   // light cyan
val StrangleCyanGlow   = Color(0xFF00E5FF)   // bright cyan glow
val StrangleCyanDeep   = Color(0xFF007FA8)   // deep cyan

val StrangleMagenta     = Color(0xFFE02685)  // ⬤ Accent — vivid magenta/pink
val StrangleMagentaLight= Color(0xFFFF4D9E)  // light magenta
val StrangleMagentaGlow = Color(0xFFFF2A85)  // hot magenta glow
val StrangleMagentaDeep = Color(0xFFB81867)  // deep pink

val StranglePurple     = Color(0xFF7B2CBF)   // ⬤ Midpoint — vivid violet
val StranglePurpleDeep = Color(0xFF5A189A)   // deep purple

// ── Extended Brand Palette ──────────────────────────────────────────────────
val StrangleCream      = Color(0xFFFFFFFF)   // ⬤ Primary text — pure white
val StrangleCreamDim   = Color(0xFFF1F5F9)   // soft white

val StrangleCanvas     = Color(0xFF0B0E14)   // ⬤ Background — near-black navy
val StrangleSurface    = Color(0xFF121721)   // surface
val StrangleCard       = Color(0xFF181F2C)   // elevated cards
val StrangleCardHover  = Color(0xFF212A3B)   // card hover state
val StrangleBorder     = Color(0xFF242E40)   // ⬤ Borders
val StrangleBorderLight= Color(0xFF334155)   // lighter border

val TextPrimary        = Color(0xFFF8FAFC)   // near-white
val TextSecondary      = Color(0xFF94A3B8)   // muted silver
val TextMuted          = Color(0xFF64748B)   // slate-500

val StrangleRed        = Color(0xFFF04D6B)
val StrangleRedDark    = Color(0xFFC02645)
val StrangleAmber      = Color(0xFFFBBF24)
// ── WhatsApp Green ──────────────────────────────────────────────────────────
val WhatsAppGreen         = Color(0xFF25D366)   // WhatsApp green
val WhatsAppGreenLight    = Color(0xFF34D399)   // Lighter green for accents
val WhatsAppGreenDark     = Color(0xFF128C7E)   // Darker WhatsApp green
val WhatsAppGreenSurfaceLight = Color(0xFFE8F9EE)  // Light green surface
val WhatsAppGreenSurfaceDark  = Color(0xFF0E2E1D)  // Dark green surface
/**
 * Same value as WhatsAppGreen; changing WhatsAppGreen changes both.
 */
val StrangleGreen = WhatsAppGreen   // Alias

// ── Signature Multi-Stop Gradients ──────────────────────────────────────────
val StrangleBrandGradient  = Brush.horizontalGradient(                   // Horizontal brand spectrum
    listOf(StrangleCyan, StranglePurple, StrangleMagenta)
)

val StrangleButtonGradient = Brush.horizontalGradient(                   // Cyan → Magenta
    listOf(StrangleCyan, StrangleMagenta)
)

/**
 * Three stops with no positions are spread evenly, so StranglePurple sits at the midpoint, 0.5.
 */
val StrangleVerticalGradient = Brush.verticalGradient(                   // Vertical variant
    listOf(StrangleCyan, StranglePurple, StrangleMagenta)
)

/**
 * Runs from a slightly lighter navy at the top into StrangleCanvas at the bottom.
 */
val StrangleBackgroundGradient = Brush.verticalGradient(                 // Deep background
    listOf(Color(0xFF111723), StrangleCanvas)
)

val StrangleCardGradient = Brush.verticalGradient(                       // Card overlay
    listOf(Color(0xFF1B2332), StrangleCard)
)

// Slate Palette
val Slate950 = StrangleCanvas
/**
 * Most slate names alias brand values, so editing StrangleSurface, StrangleCard or StrangleBorder
 * also recolors Slate900, Slate850 and Slate700.
 */
val Slate900 = StrangleSurface
val Slate850 = StrangleCard
val Slate800 = Color(0xFF1E293B)
val Slate700 = StrangleBorder
val Slate600 = StrangleBorderLight
val Slate500 = Color(0xFF475569)
val Slate400 = TextSecondary
val Slate300 = Color(0xFFCBD5E1)
val Slate200 = Color(0xFFE2E8F0)
val Slate50  = StrangleCream

/**
 * The Indigo and Red names are aliases of brand colors, not separate shades.
 */
val Indigo500 = StranglePurple
val Indigo600 = StranglePurpleDeep

val Red500 = StrangleRed
val Red600 = StrangleRedDark
