package com.dorleto.app.core.webrtc

/** Applies the video sinks after a remote track arrives. */
internal suspend fun applyVideoSinksAfterTrack(manager: WebRtcCallManager) { manager.applyVideoSinks() }
