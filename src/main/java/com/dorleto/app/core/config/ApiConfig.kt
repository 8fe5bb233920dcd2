/*
 * Holds the active backend environment as observable state and builds HTTP and websocket endpoint
 * URLs from whichever environment is current at the moment of each call. URLs built earlier are
 * not updated when the environment changes.
 */
package com.dorleto.app.core.config

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ApiConfig {
    /**
     * Starts on PRODUCTION until setEnvironment is called.
     */
    private val _currentEnvironment = MutableStateFlow(AppEnvironment.PRODUCTION)
    val currentEnvironment: StateFlow<AppEnvironment> = _currentEnvironment.asStateFlow()

    /**
     * Switch environment.
     */
    fun setEnvironment(env: AppEnvironment) {
        _currentEnvironment.value = env
    }

    /**
     * Computed getter, so it is read again on every access rather than cached.
     */
    val httpBaseUrl: String
        get() = _currentEnvironment.value.httpBaseUrl

    val wsBaseUrl: String
        get() = _currentEnvironment.value.wsBaseUrl

    /**
     * Resolves absolute URL for matching websocket.
     */
    fun getMatchingWsUrl(token: String): String {
        val base = _currentEnvironment.value.wsBaseUrl.trimEnd('/')
        return "$base/ws/matching?token=$token"
    }

    /**
     * Resolves absolute URL for call websocket.
     */
    fun getCallWsUrl(token: String, roomId: String): String {
        val base = _currentEnvironment.value.callWsUrl
        // callWsUrl is used as a full URL, so the separator depends on whether it already has a
        // query: ".../ws/call" gets "?token=", ".../ws/call?x=1" gets "&token=".
        val separator = if (base.contains("?")) "&" else "?"
        return "$base${separator}token=$token&roomId=$roomId"
    }

    /**
     * Resolves absolute URL for chat messaging websocket.
     */
    fun getChatWsUrl(token: String): String {
        val base = _currentEnvironment.value.wsBaseUrl.trimEnd('/')
        return "$base/ws/chat?token=$token"
    }
}
