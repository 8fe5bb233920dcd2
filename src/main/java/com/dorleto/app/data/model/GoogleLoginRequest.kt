/*
 * Request body pairing a Google ID token with a device ID.
 */
package com.dorleto.app.data.model

data class GoogleLoginRequest(
    val idToken: String,
    val deviceId: String
)
