/*
 * Describes one backend target as an HTTP base, a websocket base and a complete call-socket URL,
 * offering fixed presets plus a builder for a host entered by hand; ApiConfig reads these fields
 * to form endpoints.
 */
package com.dorleto.app.core.config

/**
 * Being a data class, two environments with equal fields compare equal, so a StateFlow will not
 * emit when set to an equal value.
 */
data class AppEnvironment(
    val type: EnvironmentType,
    val httpBaseUrl: String,
    val wsBaseUrl: String,
    val callWsUrl: String
) {
    companion object {
        val PRODUCTION = AppEnvironment(
            type = EnvironmentType.PRODUCTION,
            httpBaseUrl = "https://service.example/",
            wsBaseUrl = "wss://service.example/",
            callWsUrl = "wss://service.example/ws/call"
        )

        val LOCAL_ADB = AppEnvironment(
            type = EnvironmentType.LOCAL_ADB,
            httpBaseUrl = "http://127.0.0.1:8080/",
            wsBaseUrl = "ws://127.0.0.1:8080/",
            callWsUrl = "ws://127.0.0.1:8080/ws/call"
        )

        val LOCAL_EMULATOR = AppEnvironment(
            type = EnvironmentType.LOCAL_EMULATOR,
            httpBaseUrl = "http://10.0.2.2:8080/",
            wsBaseUrl = "ws://10.0.2.2:8080/",
            callWsUrl = "ws://10.0.2.2:8080/ws/call"
        )

        fun createCustomLan(hostIp: String, port: Int = 8080): AppEnvironment {
            val cleanHost = hostIp.trim().removePrefix("http://").removePrefix("https://").removeSuffix("/")
            return AppEnvironment(
                type = EnvironmentType.CUSTOM_LAN,
                httpBaseUrl = "http://$cleanHost:$port/",
                wsBaseUrl = "ws://$cleanHost:$port/",
                callWsUrl = "ws://$cleanHost:$port/ws/call"
            )
        }
    }
}
