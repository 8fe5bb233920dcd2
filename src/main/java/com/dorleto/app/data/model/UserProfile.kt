package com.dorleto.app.data.model

import java.io.Serializable

/**
 * Serializable, since Connection, MatchSession and InvitationDto nest it. The deletion timestamps
 * stay null unless account deletion was requested.
 */
data class UserProfile(
    val id: String,
    val username: String,
    val email: String? = null,
    val avatarUrl: String? = null,
    val organizationName: String? = null,
    val gender: Gender = Gender.UNSPECIFIED,
    val isOnboarded: Boolean = false,
    val deletionRequestedAt: String? = null,
    val scheduledDeletionAt: String? = null,
    val likeCount: Long = 0
) : Serializable
