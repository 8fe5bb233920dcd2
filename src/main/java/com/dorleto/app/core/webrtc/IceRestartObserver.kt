package com.dorleto.app.core.webrtc

import org.webrtc.SessionDescription

/**
 * Sets the ICE restart offer as local description and sends it to the peer.
 */
internal class IceRestartObserver(
    private val callManager: WebRtcCallManager
) : WebRtcCallManager.SdpObserverAdapter("iceRestart") {
    /**
     * Unlike CreateOfferObserver, this leaves isMakingOffer untouched; on any failure no offer is
     * sent.
     */
    override fun onCreateSuccess(desc: SessionDescription) {
        callManager.peerConnection?.setLocalDescription(object : WebRtcCallManager.SdpObserverAdapter("setLocalDescription") {
            override fun onSetSuccess() {
                callManager.signalingClient.sendOffer(desc.description)
            }
        }, desc)
    }
}
