/*
 * Carries a report against a user; alsoBlock is true unless the caller passes false.
 */
package com.dorleto.app.data.model

data class ReportRequest(
    val reportedUserId: String,
    val category: String,
    val description: String? = null,
    val evidenceUrl: String? = null,
    val alsoBlock: Boolean = true,
    val matchId: String? = null,
    val callTranscript: String? = null
)
