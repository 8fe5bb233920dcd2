/*
 * Once the local answer description is applied, sends its SDP text to the friend through the chat
 * repository as a map with type "answer".
 */
package com.dorleto.app.core.webrtc

import android.util.Log

import org.webrtc.SessionDescription

class HandleRemoteOfferLocalAnswerObserver(
    private val manager: DirectWebRtcCallManager,
    private val answerDesc: SessionDescription
) : DirectWebRtcCallManager.SdpObserverAdapter("setLocalAnswer") {
    /**
     * The send happens only in this success callback, so a failed setLocalDescription sends
     * nothing.
     */
    override fun onSetSuccess() {
        Log.i("DirectWebRtcCall", "Local answer set. Sending CALL_ANSWER to ${manager.friendId}...")
        val answerPayload = mapOf(
            "type" to "answer",
            "sdp" to answerDesc.description
        )
        manager.chatRepository.sendCallAnswer(
            manager.friendId,
            answerPayload
        )
    }
}
