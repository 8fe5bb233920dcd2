/*
 * Passes a call answer to the manager only when the current friend sent it and this side started
 * the call.
 */
package com.dorleto.app.core.webrtc

import android.util.Log

import com.dorleto.app.data.model.CallAnswerEvent

class CallAnswerSignalHandler(private val manager: DirectWebRtcCallManager) {
    fun handle(answer: CallAnswerEvent) {
        if (answer.senderId == manager.friendId && manager.isInitiator) {
            Log.i("DirectWebRtcCall", "Received direct CALL_ANSWER from friend ${manager.friendId}")
            val sdpStr = manager.extractSdp(answer.sdp)
            // A null or blank extracted SDP drops the answer without any log.
            if (!sdpStr.isNullOrBlank()) {
                manager.handleRemoteAnswer(sdpStr)
            }
        }
    }
}
