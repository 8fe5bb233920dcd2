/*
 * Runs once the local offer has been set, then sends that offer's SDP text to the friend through
 * the chat repository, tagged with the call kind.
 */
package com.dorleto.app.core.webrtc

import android.util.Log

import org.webrtc.SessionDescription

class CreateOfferSetLocalObserver(
    private val manager: DirectWebRtcCallManager,
    private val desc: SessionDescription
) : DirectWebRtcCallManager.SdpObserverAdapter("setLocalDescription") {
    override fun onSetSuccess() {
        Log.i("DirectWebRtcCall", "Local description set. Sending CALL_OFFER to ${manager.friendId}...")
        // The offer goes out only after setLocalDescription succeeds, so the friend never gets an
        // offer this side failed to apply.
        val offerPayload = mapOf(
            "type" to "offer",
            "sdp" to desc.description
        )
        // The kind is "VIDEO" when isVideoCall is true, otherwise "AUDIO".
        manager.chatRepository.sendCallOffer(
            manager.friendId,
            if (manager.isVideoCall) "VIDEO" else "AUDIO",
            offerPayload
        )
    }
}
