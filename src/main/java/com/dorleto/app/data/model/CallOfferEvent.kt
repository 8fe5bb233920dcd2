/*
 * Call offer naming its sender and call type, with an optional, untyped sdp value.
 */
package com.dorleto.app.data.model

data class CallOfferEvent(
    val senderId: String,
    val callType: String,
    val sdp: Any? = null
)
