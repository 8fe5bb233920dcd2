/*
 * Answer to a call from a sender, with an optional, untyped sdp value.
 */
package com.dorleto.app.data.model

data class CallAnswerEvent(
    val senderId: String,
    val sdp: Any? = null
)
