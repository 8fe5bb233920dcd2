/*
 * Logs each remote SDP answer from signaling and hands it to the manager's handleRemoteAnswer.
 */
package com.dorleto.app.core.webrtc

import kotlinx.coroutines.flow.FlowCollector

internal class RemoteAnswerCollector(
    private val manager: WebRtcCallManager
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        android.util.Log.i("WebRtcCallManager", "Received remote ANSWER from signaling server")
        manager.handleRemoteAnswer(value)
    }
}
