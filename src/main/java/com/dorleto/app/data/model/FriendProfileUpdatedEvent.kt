/*
 * Carries a friend's changed profile; username and avatar default to null.
 */
package com.dorleto.app.data.model

data class FriendProfileUpdatedEvent(
    val userId: String,
    val username: String? = null,
    val avatarUrl: String? = null
)
