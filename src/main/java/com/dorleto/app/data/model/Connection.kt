/*
 * Pairs a connection id with a friend's profile and connection time; isActive defaults to true.
 */
package com.dorleto.app.data.model

import java.io.Serializable

data class Connection(
    val connectionId: String,
    val friend: UserProfile,
    val connectedAt: String,
    val isActive: Boolean = true
) : Serializable
