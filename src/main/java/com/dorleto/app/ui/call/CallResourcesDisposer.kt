package com.dorleto.app.ui.call

import androidx.compose.runtime.DisposableEffectResult
import com.dorleto.app.core.webrtc.CallSignalingClient
import com.dorleto.app.core.webrtc.WebRtcCallManager

/**
 * Disposable that releases WebRTC and signaling resources when the enclosing
 * [androidx.compose.runtime.DisposableEffect] leaves composition.
 */
internal class CallResourcesDisposer(
    private val callManager: WebRtcCallManager?,
    private val signalingClient: CallSignalingClient?,
) : DisposableEffectResult {
    /**
     * A null manager or client is skipped. Call media is disposed first, then signaling is
     * disconnected.
     */
    override fun dispose() {
        callManager?.dispose()
        signalingClient?.disconnect()
    }
}
