package com.dorleto.app.core.webrtc

import org.webrtc.RendererCommon

/**
 * Both callbacks do nothing, so first-frame and resolution-change events are ignored.
 */
class PipRendererEvents internal constructor() : RendererCommon.RendererEvents {
    override fun onFirstFrameRendered() {}

    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {}
}
