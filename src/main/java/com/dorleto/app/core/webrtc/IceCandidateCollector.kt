/*
 * Turns each signaled ICE candidate into a WebRTC IceCandidate and adds it to the peer connection
 * once a remote description is set; earlier candidates are queued in the manager's pending list.
 */
package com.dorleto.app.core.webrtc

import kotlinx.coroutines.flow.FlowCollector
import org.webrtc.IceCandidate

internal class IceCandidateCollector(
    private val manager: WebRtcCallManager
) : FlowCollector<CallSignalingClient.IceCandidatePayload> {

    override suspend fun emit(value: CallSignalingClient.IceCandidatePayload) {
        val candidate = IceCandidate(value.sdpMid, value.sdpMLineIndex, value.candidate)
        if (manager.isRemoteDescriptionSet && manager.peerConnection != null) {
            manager.peerConnection?.addIceCandidate(candidate)
        } else {
            manager.pendingIceCandidates.add(candidate)
        }
    }
}
