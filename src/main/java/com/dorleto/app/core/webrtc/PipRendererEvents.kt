/*
 * Renderer event listener whose first-frame and resolution-change callbacks both do nothing.
 */
package com.dorleto.app.core.webrtc

import org.webrtc.RendererCommon

class PipRendererEvents : RendererCommon.RendererEvents {
    override fun onFirstFrameRendered() {}
    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {}
}
