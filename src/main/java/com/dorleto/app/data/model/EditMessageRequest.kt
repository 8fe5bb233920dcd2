package com.dorleto.app.data.model

/** Body of PATCH /api/v1/chat/messages/{messageId}: the new text. */
data class EditMessageRequest(
    val content: String
)
