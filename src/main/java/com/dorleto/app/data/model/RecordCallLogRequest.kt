/*
 * Carries one call log entry's recipient, type, status and duration for recording.
 */
package com.dorleto.app.data.model

data class RecordCallLogRequest(
    val recipientId: String,
    val callType: String,
    val status: String,
    val duration: Long
)
