/*
 * Request body for sending a message. The media, file and reply fields default to null, and
 * isViewOnce defaults to false.
 */
package com.dorleto.app.data.model

data class SendMessageRequest(
    val recipientId: String,
    val content: String,
    val mediaUrl: String? = null,
    val mediaType: String? = null,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val replyToMessageId: String? = null,
    val replyToSenderName: String? = null,
    val replyToContent: String? = null,
    val isViewOnce: Boolean = false
)
