/*
 * Turns a created offer into a local description and sends it over signaling. Fallback and normal
 * offers differ only in their log text. The manager's isMakingOffer flag is cleared when setting
 * succeeds, when setting fails, and when creation fails, so the offer flow it guards can start
 * again.
 */
package com.dorleto.app.core.webrtc

import android.util.Log
import org.webrtc.SessionDescription

/**
 * Observes offer creation, sets the offer as local description and sends it to the peer.
 */
internal class CreateOfferObserver(
    private val isFallback: Boolean,
    private val callManager: WebRtcCallManager
) : WebRtcCallManager.SdpObserverAdapter("createOffer") {
    override fun onCreateSuccess(desc: SessionDescription) {
        if (isFallback) {
            Log.i("WebRtcCallManager", "[WebRTC] INITIAL_FALLBACK_OFFER_CREATED")
        } else {
            Log.i("WebRtcCallManager", "Local offer created successfully. Setting local description...")
        }
        
        callManager.peerConnection?.setLocalDescription(object : WebRtcCallManager.SdpObserverAdapter("setLocalDescription") {
            override fun onSetSuccess() {
                if (isFallback) {
                    Log.i("WebRtcCallManager", "[WebRTC] INITIAL_FALLBACK_OFFER_SENT dispatched to peer")
                } else {
                    Log.i("WebRtcCallManager", "Local description set successfully. Dispatching OFFER to peer...")
                }
                // The flag is cleared before sendOffer, so the attempt counts as finished once the
                // local description is in place.
                callManager.isMakingOffer = false
                callManager.signalingClient.sendOffer(desc.description)
            }
            
            override fun onSetFailure(error: String) {
                callManager.isMakingOffer = false
                super.onSetFailure(error)
            }
        }, desc)
    }
    
    /**
     * A failed creation never reaches setLocalDescription, so the flag has to be cleared here too.
     */
    override fun onCreateFailure(error: String) {
        callManager.isMakingOffer = false
        super.onCreateFailure(error)
    }
}
