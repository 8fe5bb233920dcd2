package com.dorleto.app.core.webrtc

/** Applies the video sinks after the remote answer has been set. */
internal suspend fun applyVideoSinksAfterSetSuccess(manager: WebRtcCallManager) { manager.applyVideoSinks() }
