/*
 * Request body that invites the target user, with an optional message.
 */
package com.dorleto.app.data.model

data class SendInvitationRequest(
    val targetUserId: String,
    val message: String? = null
)
