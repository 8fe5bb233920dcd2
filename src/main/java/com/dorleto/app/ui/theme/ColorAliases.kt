package com.dorleto.app.ui.theme

// Lower-case names used by callers. They sit in their own file because on the JVM each would get
// the same getter name as its capitalised original in Color.kt.
val strangleCyan = StrangleCyan
val strangleCyanLight = StrangleCyanLight
val strangleMagenta = StrangleMagenta
val strangleMagentaGlow = StrangleMagentaGlow
val stranglePurple = StranglePurple
val strangleCream = StrangleCream
val whatsAppGreen = WhatsAppGreen
val textSecondary = TextSecondary
val strangleBrandGradient = StrangleBrandGradient
