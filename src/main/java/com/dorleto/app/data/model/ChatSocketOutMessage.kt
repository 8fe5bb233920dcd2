/*
 * Holds one outgoing chat socket payload as a required type string plus optional fields.
 */
package com.dorleto.app.data.model

/**
 * All fields but type default to null; sdp and candidate take any object.
 */
data class ChatSocketOutMessage(
    val type: String,
    val recipientId: String? = null,
    val content: String? = null,
    val mediaUrl: String? = null,
    val mediaType: String? = null,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val replyToMessageId: String? = null,
    val replyToSenderName: String? = null,
    val replyToContent: String? = null,
    val isViewOnce: Boolean? = null,
    val messageId: String? = null,
    val callType: String? = null,
    val sdp: Any? = null,
    val candidate: Any? = null
)
