/*
 * Models authentication as five sealed states, so an exhaustive when must handle each; three carry
 * a profile or message.
 */
package com.dorleto.app.data.repository

import com.dorleto.app.data.model.UserProfile

sealed class AuthState {
    object Loading : AuthState()
    data class Authenticated(val user: UserProfile) : AuthState()
    data class NeedsOnboarding(val user: UserProfile) : AuthState()
    object Unauthenticated : AuthState()
    data class Error(val message: String) : AuthState()
}
