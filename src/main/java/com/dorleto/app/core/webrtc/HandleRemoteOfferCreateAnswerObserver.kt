/*
 * On the answering side, sets each newly created answer as the local description, with an observer
 * that sends the answer once it is applied.
 */
package com.dorleto.app.core.webrtc

import android.util.Log

import org.webrtc.SessionDescription

class HandleRemoteOfferCreateAnswerObserver(private val manager: DirectWebRtcCallManager) : DirectWebRtcCallManager.SdpObserverAdapter("createAnswer") {
    override fun onCreateSuccess(answerDesc: SessionDescription) {
        Log.i("DirectWebRtcCall", "Direct call answer created. Setting local description...")
        // If peerConnection is null by now, nothing is set and no answer is sent.
        manager.peerConnection?.setLocalDescription(HandleRemoteOfferLocalAnswerObserver(manager, answerDesc), answerDesc)
    }
}
