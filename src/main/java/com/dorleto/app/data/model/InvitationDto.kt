/*
 * Holds one invitation from a sender profile to a receiver profile, with status defaulting to
 * PENDING.
 */
package com.dorleto.app.data.model

import java.io.Serializable

data class InvitationDto(
    val id: String,
    val sender: UserProfile,
    val receiver: UserProfile,
    val status: String = "PENDING",
    val message: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null
) : Serializable
