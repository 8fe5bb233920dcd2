/*
 * Callable wrapper; each invoke just delegates to the manager's applyVideoSinks.
 */
package com.dorleto.app.core.webrtc

class TrackVideoSinkUpdater(private val manager: DirectWebRtcCallManager) {
    operator fun invoke() {
        manager.applyVideoSinks()
    }
}
