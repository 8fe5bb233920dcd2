/*
 * Groups received and sent invitations with a separately stored pending count.
 */
package com.dorleto.app.data.model

import java.io.Serializable

data class InvitationSummaryDto(
    val received: List<InvitationDto> = emptyList(),
    val sent: List<InvitationDto> = emptyList(),
    val pendingCount: Long = 0
) : Serializable
