// Stand-in for the WebRTC library (org.webrtc), no media: factory, tracks, transceivers, data channels,
// camera and renderer types hold state only; no frame is captured, sent or drawn (the renderer views show
// a plain dark placeholder). PeerConnection, in its own file, follows the signalling.
package org.webrtc

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import java.nio.ByteBuffer
import java.util.concurrent.Executors

// The one thread all stand-in callbacks run on, in the order they were posted.
internal val signalingThread = Executors.newSingleThreadExecutor { Thread(it, "signaling_thread").apply { isDaemon = true } }

class EglBase private constructor() {
    class Context internal constructor()

    val eglBaseContext = Context()

    fun release() {}

    companion object {
        fun create() = EglBase()
    }
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun setEnableInternalTracer(enableInternalTracer: Boolean) = this
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            fun builder(applicationContext: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun setAudioDeviceModule(audioDeviceModule: org.webrtc.audio.JavaAudioDeviceModule) = this
        fun setVideoEncoderFactory(encoderFactory: DefaultVideoEncoderFactory) = this
        fun setVideoDecoderFactory(decoderFactory: DefaultVideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    /**
     * The configuration is ignored and a connection is always returned, whereas the library can
     * return null when creation fails.
     */
    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? = PeerConnection(observer)
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack(id)
    fun dispose() {}

    companion object {
        /**
         * Does nothing here, whereas the library loads and initializes its native code in this
         * call, which it needs before a factory is built.
         */
        fun initialize(options: InitializationOptions) {}
        fun builder() = Builder()
    }
}

class DefaultVideoEncoderFactory(eglContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean)

class DefaultVideoDecoderFactory(eglContext: EglBase.Context?)

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    val mandatory = mutableListOf<KeyValuePair>()
}

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, ANSWER, ROLLBACK }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class IceCandidate(val sdpMid: String?, val sdpMLineIndex: Int, val sdp: String)

class MediaStream internal constructor(val id: String)

open class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    enum class MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }
    enum class State { LIVE, ENDED }

    private var enabled = true
    private var disposed = false

    fun id() = id
    fun kind() = kind

    /** Throws once the track is disposed, as the library does. */
    fun enabled(): Boolean {
        check(!disposed) { "MediaStreamTrack has been disposed." }
        return enabled
    }

    /**
     * Unlike enabled(), this does not check for disposal and always returns true, whereas the
     * library throws on a disposed track.
     */
    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    /**
     * Gives ENDED after dispose, whereas the library throws once the track is disposed.
     */
    fun state() = if (disposed) State.ENDED else State.LIVE

    fun dispose() {
        disposed = true
    }
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio") {
    private var volume = 1.0

    fun setVolume(volume: Double) {
        this.volume = volume
    }
}

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video") {
    private val sinks = mutableSetOf<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks += sink
    }

    fun removeSink(sink: VideoSink) {
        sinks -= sink
    }
}

interface VideoSink

class CapturerObserver internal constructor()

class AudioSource internal constructor() {
    fun dispose() {}
}

class VideoSource internal constructor() {
    val capturerObserver = CapturerObserver()

    fun dispose() {}
}

class RtpParameters internal constructor(val encodings: List<Encoding>) {
    class Encoding internal constructor() {
        var maxBitrateBps: Int? = null
    }
}

class RtpSender internal constructor(private var track: MediaStreamTrack?, internal var streams: List<String>) {
    private var parameters = RtpParameters(listOf(RtpParameters.Encoding()))

    fun track() = track

    /**
     * takeOwnership is ignored and true is always returned.
     */
    fun setTrack(track: MediaStreamTrack?, takeOwnership: Boolean): Boolean {
        this.track = track
        return true
    }

    fun setStreams(streamIds: List<String>) {
        streams = streamIds
    }

    fun getParameters() = parameters

    fun setParameters(parameters: RtpParameters): Boolean {
        this.parameters = parameters
        return true
    }
}

class RtpReceiver internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack? = track
}

class RtpTransceiver internal constructor(
    val mediaType: MediaStreamTrack.MediaType,
    var direction: RtpTransceiverDirection,
    val sender: RtpSender,
    val receiver: RtpReceiver
) {
    enum class RtpTransceiverDirection(internal val sdp: String) { SEND_RECV("sendrecv"), SEND_ONLY("sendonly"), RECV_ONLY("recvonly"), INACTIVE("inactive") }

    class RtpTransceiverInit(val direction: RtpTransceiverDirection, val streamIds: List<String> = emptyList())

    var mid: String? = null
        internal set
    var currentDirection: RtpTransceiverDirection? = null
        internal set
    internal var receiving = false

    // Callers use both the property and the Java getter and setter forms.
    @JvmName("mediaTypeOf") fun getMediaType() = mediaType
    @JvmName("senderOf") fun getSender() = sender
    @JvmName("changeDirection") fun setDirection(direction: RtpTransceiverDirection) {
        this.direction = direction
    }
}

class DataChannel internal constructor(private val label: String, private var state: State) {
    class Init {
        var negotiated = false
        var id = -1
    }

    class Buffer(val data: ByteBuffer)

    enum class State { CONNECTING, OPEN }

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    private var observer: Observer? = null

    fun registerObserver(observer: Observer) {
        this.observer = observer
    }

    fun label() = label
    fun state() = state

    internal fun open() {
        state = State.OPEN
        signalingThread.execute { observer?.onStateChange() }
    }
}

class Camera2Enumerator(context: Context) {
    val deviceNames = arrayOf("0", "1")

    /** "0" is the back camera, "1" the front one. */
    fun isFrontFacing(deviceName: String) = deviceName == "1"

    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?) = CameraVideoCapturer(isFrontFacing(deviceName))
}

class CameraVideoCapturer internal constructor(private var frontFacing: Boolean) {
    interface CameraEventsHandler

    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontFacing: Boolean)
        fun onCameraSwitchError(errorDescription: String?)
    }

    private var capturing = false

    fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, applicationContext: Context, capturerObserver: CapturerObserver?) {}

    fun startCapture(width: Int, height: Int, framerate: Int) {
        capturing = true
    }

    fun stopCapture() {
        capturing = false
    }

    fun dispose() {
        capturing = false
    }

    fun switchCamera(switchEventsHandler: CameraSwitchHandler?) {
        frontFacing = !frontFacing
        val front = frontFacing
        signalingThread.execute { switchEventsHandler?.onCameraSwitchDone(front) }
    }
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        /**
         * Never gives null in this stub, unlike the library, which gives null when the helper
         * cannot be created.
         */
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper? = SurfaceTextureHelper()
    }
}

class RendererCommon private constructor() {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

    interface RendererEvents {
        fun onFirstFrameRendered()
        fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int)
    }
}

class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs), VideoSink {
    private var rendererEvents: RendererCommon.RendererEvents? = null
    private var hardwareScaler = false
    private var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT
    private var mirror = false
    private var released = false

    init {
        setBackgroundColor(Color.DKGRAY)
    }

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        this.rendererEvents = rendererEvents
        released = false
    }

    fun setEnableHardwareScaler(enabled: Boolean) {
        hardwareScaler = enabled
    }

    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        this.scalingType = scalingType
    }

    fun setMirror(mirror: Boolean) {
        this.mirror = mirror
    }

    fun release() {
        released = true
    }
}
