/*
 * Names the kinds of backend target, each with a label for display.
 */
package com.dorleto.app.core.config

enum class EnvironmentType(val displayName: String) {
    PRODUCTION("Production (service.example)"),
    LOCAL_ADB("Local Dev (ADB Reverse)"),
    LOCAL_EMULATOR("Local Dev (Emulator 10.0.2.2)"),
    CUSTOM_LAN("")
}
