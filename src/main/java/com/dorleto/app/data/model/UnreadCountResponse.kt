package com.dorleto.app.data.model

/** Response from GET /api/v1/chat/unread-count */
data class UnreadCountResponse(
    val unreadCount: Int = 0
)
