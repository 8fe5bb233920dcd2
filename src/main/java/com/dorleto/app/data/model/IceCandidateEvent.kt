package com.dorleto.app.data.model

/**
 * ICE candidate signaling event received from a peer.
 */
data class IceCandidateEvent(
    val senderId: String,
    val candidate: Any? = null   // untyped ICE candidate payload
)
