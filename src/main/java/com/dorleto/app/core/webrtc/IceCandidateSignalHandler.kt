/*
 * Feeds ICE candidates from the current friend into the peer connection, or holds them in
 * pendingIceCandidates; candidates from other senders are ignored.
 */
package com.dorleto.app.core.webrtc

import com.dorleto.app.data.model.IceCandidateEvent

class IceCandidateSignalHandler(private val manager: DirectWebRtcCallManager) {
    fun handle(event: IceCandidateEvent) {
        if (event.senderId == manager.friendId) {
            val candidate = manager.extractIceCandidate(event.candidate)
            // A candidate that extractIceCandidate cannot build (null) is dropped.
            if (candidate != null) {
                // Candidates arriving before the remote description are queued
                if (manager.isRemoteDescriptionSet && manager.peerConnection != null) {
                    manager.peerConnection?.addIceCandidate(candidate)
                } else {
                    manager.pendingIceCandidates.add(candidate)
                }
            }
        }
    }
}
