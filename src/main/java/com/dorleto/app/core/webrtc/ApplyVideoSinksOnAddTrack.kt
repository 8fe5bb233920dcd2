package com.dorleto.app.core.webrtc

/**
 * Applies the video sinks after a remote track has been added.
 */
internal fun WebRtcCallManager.applyVideoSinksOnAddTrack() {
    // There is no consent check here, unlike the offer path, which applies sinks only with mutual
    // video consent.
    applyVideoSinks()
}
