/*
 * Defines one flat record for incoming chat socket messages: only `type` is required, and every
 * other field defaults to null, so each kind of message fills in just the fields it uses.
 */
package com.dorleto.app.data.model

/**
 * As a data class it gets value-based equals, hashCode and copy. `sdp` and `candidate` are typed
 * Any?, so their structure is not fixed here and readers must check their type themselves.
 */
data class ChatSocketInMessage(
    val type: String,
    val message: ChatMessage? = null,
    val messageId: String? = null,
    val conversationId: String? = null,
    val readerId: String? = null,
    val recipientId: String? = null,
    val senderId: String? = null,
    val userId: String? = null,
    val status: String? = null,
    val lastSeenAt: String? = null,
    val viewerId: String? = null,
    val viewedAt: String? = null,
    val readAt: String? = null,
    val deliveredAt: String? = null,
    val callType: String? = null,
    val sdp: Any? = null,
    val candidate: Any? = null,
    val retentionPolicy: String? = null,
    val updatedByUserId: String? = null,
    val updatedAt: String? = null,
    val savedByUserId: String? = null,
    val savedAt: String? = null,
    val username: String? = null,
    val avatarUrl: String? = null,
)
