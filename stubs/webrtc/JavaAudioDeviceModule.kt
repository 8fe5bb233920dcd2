// Stand-in for the WebRTC library's JavaAudioDeviceModule (org.webrtc.audio), no media: the builder keeps
// nothing and the module records or plays no sound.
package org.webrtc.audio

import android.content.Context

class JavaAudioDeviceModule private constructor() {
    class Builder internal constructor() {
        fun setUseHardwareAcousticEchoCanceler(useHardwareAcousticEchoCanceler: Boolean) = this
        fun setUseHardwareNoiseSuppressor(useHardwareNoiseSuppressor: Boolean) = this
        fun createAudioDeviceModule() = JavaAudioDeviceModule()
    }

    fun release() {}

    companion object {
        fun builder(context: Context) = Builder()
    }
}
