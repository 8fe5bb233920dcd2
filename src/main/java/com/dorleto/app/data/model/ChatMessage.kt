package com.dorleto.app.data.model

import java.io.Serializable

/**
 * Timestamps are kept as plain strings and never parsed here. As a data class, equality and copy()
 * cover every property, so a changed status or view-once flag gives an unequal instance. No
 * serialVersionUID is declared, so adding or renaming a property makes earlier serialized copies
 * unreadable.
 */
data class ChatMessage(
    val id: String,
    val conversationId: String,
    val senderId: String,
    val recipientId: String,
    val content: String,
    val status: MessageStatus = MessageStatus.SENT,
    val mediaUrl: String? = null,
    val mediaType: MediaType? = null,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val isEdited: Boolean = false,
    val editedAt: String? = null,
    val isDeleted: Boolean = false,
    val deletedAt: String? = null,
    val sentAt: String,
    val deliveredAt: String? = null,
    val readAt: String? = null,
    val replyToContent: String? = null,
    val replyToSenderName: String? = null,
    val replyToMessageId: String? = null,
    val reactions: List<String>? = null,
    val isStarred: Boolean = false,
    val isPinned: Boolean = false,

    // ── Disappearing media fields ──────────────────────────────
    /** True if the media may be viewed only once */
    val isViewOnce: Boolean = false,
    /** True if the media has been opened */
    val isViewed: Boolean = false,
    /** Timestamp: when the media was viewed */
    val viewedAt: String? = null,
    /** True if the media was saved */
    val isSaved: Boolean? = false,
    /** ID of the user who saved — null if no one saved yet */
    val savedByUserId: String? = null,
    /** Timestamp: when save was triggered */
    val savedAt: String? = null,
    /** Timestamp: when the disappearing media expires */
    val expiresAt: String? = null,
    /** Timestamp: when all viewers finished viewing */
    val allViewedAt: String? = null,
) : Serializable
