// Stand-in for the WebRTC renderer view io.getstream.webrtc.android.ui.VideoTextureViewRenderer, no media:
// a plain View (a video sink for the org.webrtc stand-in) that shows a dark placeholder and keeps the
// settings it is given.
package io.getstream.webrtc.android.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.VideoSink

class VideoTextureViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs), VideoSink {
    private var rendererEvents: RendererCommon.RendererEvents? = null
    private var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT
    private var mirror = false
    private var paused = false

    init {
        setBackgroundColor(Color.DKGRAY)
    }

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        this.rendererEvents = rendererEvents
        paused = false
    }

    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        this.scalingType = scalingType
    }

    fun setMirror(mirror: Boolean) {
        this.mirror = mirror
    }

    fun pauseVideo() {
        paused = true
    }
}
