/*
 * Callable wrapper; each invoke just delegates to the manager's applyVideoSinks.
 */
package com.dorleto.app.core.webrtc

class AddTrackVideoSinkUpdater(private val manager: DirectWebRtcCallManager) {

    operator fun invoke() {
        manager.applyVideoSinks()
    }
}
