/*
 * Logs each remote SDP offer from signaling and hands it to the manager's handleRemoteOffer.
 */
package com.dorleto.app.core.webrtc

import kotlinx.coroutines.flow.FlowCollector

internal class RemoteOfferCollector(
    private val manager: WebRtcCallManager
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        android.util.Log.i("WebRtcCallManager", "Received remote OFFER from signaling server")
        manager.handleRemoteOffer(value)
    }
}
