/*
 * Runs one two-party audio or video call over WebRTC, using the chat repository as the signaling
 * channel for offers, answers, ICE candidates, rejects and call ends. Construction builds the
 * factory, the peer connection and the local audio track, and starts the camera for video calls.
 * It then starts collecting signaling events, and either sends an offer (initiator) or answers the
 * offer it was given. Remote candidates wait in pendingIceCandidates until a remote description is
 * applied. applyVideoSinks routes the local and remote tracks to two UI renderers according to
 * isLocalFullscreen, and StateFlows expose media and layout state. dispose frees the native
 * objects and cancels the coroutine scope that carries every collector.
 */
package com.dorleto.app.core.webrtc

import android.content.Context
import android.media.AudioManager
import android.util.Log
import com.google.gson.Gson
import com.dorleto.app.data.repository.ChatRepository
import io.getstream.webrtc.android.ui.VideoTextureViewRenderer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * DirectWebRtcCallManager handles direct Peer-to-Peer WebRTC signaling and connection
 * between two peers.
 */
class DirectWebRtcCallManager(
    private val context: Context,
    internal val chatRepository: ChatRepository,
    internal val friendId: String,
    val isInitiator: Boolean,
    val isVideoCall: Boolean,
    private val incomingOfferSdp: Any? = null,
    val onCallEnded: () -> Unit
) {
    /**
     * TAG is shared by the manager and the nested SdpObserverAdapter, so every log line from one
     * call carries the same tag.
     */
    companion object {
        private const val TAG = "DirectWebRtcCall"
    }

    // 1. Basic WebRTC Core handles
    private val eglBase = EglBase.create()
    /**
     * Null until initializePeerConnectionFactory runs in init, and null again after dispose; every
     * use in this class goes through ?., so calls made after dispose do nothing.
     */
    private var peerConnectionFactory: PeerConnectionFactory? = null
    /**
     * Assigned once by createPeerConnection and nulled by dispose; observer callbacks read it at
     * call time, so callbacks arriving after dispose find null and skip their work.
     */
    internal var peerConnection: PeerConnection? = null

    // 2. Video and Audio tracks
    private var videoCapturer: CameraVideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var localVideoTrack: VideoTrack? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    /**
     * Filled by whichever of onAddTrack or onTrack delivers a remote video track first; both store
     * the track and re-run applyVideoSinks.
     */
    private var remoteVideoTrack: VideoTrack? = null

    private var localAudioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null

    // 3. Media states
    private val _isVideoActive = MutableStateFlow(isVideoCall)
    /**
     * Starts equal to isVideoCall; enableLocalVideo sets it true only after a track exists, and
     * disableLocalVideo sets it false.
     */
    val isVideoActive: StateFlow<Boolean> = _isVideoActive.asStateFlow()

    /**
     * Tracks whether the mic is muted; toggleMic flips it and enables or disables the local audio
     * track to match.
     */
    private val _isAudioMuted = MutableStateFlow(false)
    val isAudioMuted: StateFlow<Boolean> = _isAudioMuted.asStateFlow()

    /**
     * Set true on ICE CONNECTED or COMPLETED; nothing in this class sets it back to false.
     */
    private val _callConnected = MutableStateFlow(false)
    val callConnected: StateFlow<Boolean> = _callConnected.asStateFlow()

    /**
     * Starts equal to isVideoCall, matching setupAudio, which routes video calls to the
     * loudspeaker and audio calls to the earpiece.
     */
    private val _isSpeakerphoneOn = MutableStateFlow(isVideoCall)
    val isSpeakerphoneOn: StateFlow<Boolean> = _isSpeakerphoneOn.asStateFlow()

    /**
     * Derived from the effective (rotation-corrected) frame size reported by the fullscreen
     * renderer.
     */
    private val _isRemoteLandscape = MutableStateFlow(false)
    val isRemoteLandscape: StateFlow<Boolean> = _isRemoteLandscape.asStateFlow()

    // Remote video aspect ratio
    private val _remoteVideoAspectRatio = MutableStateFlow(0.5625f) // 9:16 default portrait
    val remoteVideoAspectRatio: StateFlow<Float> = _remoteVideoAspectRatio.asStateFlow()

    // 4. Renderer sinks attached to native layout TextureViews
    private val _scalingTypeState = MutableStateFlow(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
    val scalingTypeState: StateFlow<RendererCommon.ScalingType> = _scalingTypeState.asStateFlow()

    /**
     * Held so that applyVideoSinks can move tracks between the two views and dispose can pause
     * them; both are nulled in dispose.
     */
    private var fullscreenTextureRenderer: VideoTextureViewRenderer? = null
    private var pipTextureRenderer: VideoTextureViewRenderer? = null

    private var isLocalFullscreen = false // Remote video in fullscreen by default
    /**
     * Only switchCamera updates this; applyVideoSinks and switchCamera use it to mirror whichever
     * renderer shows the local feed.
     */
    private var isFrontFacingCamera = true
    /**
     * Kept separately from the flow so renderer.setScalingType can be reapplied when a renderer is
     * first bound.
     */
    private var currentFullscreenScalingType: RendererCommon.ScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL

    /**
     * Main-thread scope: WebRTC observer callbacks arrive on native threads and launch here before
     * touching renderers; the signaling collectors run here too.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Used to switch into communication mode and the loudspeaker during the call, and to restore
     * normal mode in dispose.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Copy-on-write list, so the drain loop walks a snapshot and can remove entries while the
     * collector adds new ones, without a ConcurrentModificationException.
     */
    internal val pendingIceCandidates = CopyOnWriteArrayList<IceCandidate>()
    /**
     * Set true once a remote offer or answer is applied; it is never reset, so after that point
     * incoming candidates go straight to the peer connection.
     */
    internal var isRemoteDescriptionSet = false

    /**
     * Order matters: the factory must exist before the peer connection, and the peer connection
     * before the audio and video tracks are added to it. Signaling collectors are launched before
     * an offer is created or an answer is produced.
     */
    init {
        Log.i(TAG, "Initializing DirectWebRtcCallManager for friend=$friendId, isInitiator=$isInitiator, isVideo=$isVideoCall")

        initializePeerConnectionFactory()
        createPeerConnection()
        setupAudio()
        if (isVideoCall) {
            enableLocalVideo()
        }

        observeSignalingEvents()

        if (isInitiator) {
            createOffer()
        } else {
            // A non-initiator with no offer only sets up media and listens; no answer is produced
            // until handleRemoteOffer is called.
            if (incomingOfferSdp != null) {
                val sdpStr = extractSdp(incomingOfferSdp)
                if (!sdpStr.isNullOrBlank()) {
                    handleRemoteOffer(sdpStr)
                } else {
                    Log.e(TAG, "Incoming offer SDP is empty/invalid")
                }
            }
        }
    }

    /**
     * Renderers must be initialised with this context so that they share the GL context used by
     * the codecs and the capture helper.
     */
    fun getEglBase(): EglBase = eglBase

    /**
     * Accepts the shapes a signaling payload may take. A String is returned unchanged. For a Map,
     * the "sdp" entry is returned: mapOf("type" to "offer", "sdp" to s) yields s, and a map
     * without "sdp" yields null. Any other object is serialised to a JSON tree with Gson and its
     * "sdp" field read. If that field is missing, null, or the conversion throws, the object's
     * toString is returned.
     */
    internal fun extractSdp(sdpObj: Any?): String? {
        if (sdpObj == null) return null
        if (sdpObj is String) return sdpObj
        if (sdpObj is Map<*, *>) {
            // A non-String value under "sdp" falls back to its toString rather than being
            // rejected.
            return sdpObj["sdp"] as? String ?: sdpObj["sdp"]?.toString()
        }
        try {
            val jsonTree = Gson().toJsonTree(sdpObj)
            if (jsonTree.isJsonObject) {
                val sdpField = jsonTree.asJsonObject.get("sdp")
                if (sdpField != null && !sdpField.isJsonNull) return sdpField.asString
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error extracting sdp: ${e.message}")
        }
        return sdpObj.toString()
    }

    /**
     * Serialises the payload (map or data object) to a JSON tree with Gson and reads the same
     * three keys that onIceCandidate sends. A missing "sdpMid" becomes "0", and a missing or
     * JSON-null "sdpMLineIndex" becomes 0. A blank or missing "candidate" returns null, and any
     * exception from a mistyped field is logged and also returns null.
     */
    internal fun extractIceCandidate(candidateObj: Any?): IceCandidate? {
        if (candidateObj == null) return null
        try {
            val jsonTree = Gson().toJsonTree(candidateObj)
            if (jsonTree.isJsonObject) {
                val map = jsonTree.asJsonObject
                val candidate = map.get("candidate")?.asString ?: ""
                val sdpMid = map.get("sdpMid")?.asString ?: "0"
                val sdpMLineIndex = if (map.has("sdpMLineIndex") && !map.get("sdpMLineIndex").isJsonNull) map.get("sdpMLineIndex").asInt else 0
                if (candidate.isNotBlank()) {
                    return IceCandidate(sdpMid, sdpMLineIndex, candidate)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error extracting IceCandidate: ${e.message}")
        }
        return null
    }

    /**
     * Initialises the WebRTC library globally, then builds the factory with a hardware-assisted
     * audio device module and codec factories bound to eglBase.
     */
    private fun initializePeerConnectionFactory() {
        val options = PeerConnectionFactory.InitializationOptions.builder(context)
            .setEnableInternalTracer(false)
            .createInitializationOptions()
        PeerConnectionFactory.initialize(options)

        val audioDeviceModule = JavaAudioDeviceModule.builder(context)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()

        // Per the library signature, the two booleans are enableIntelVp8Encoder = true and
        // enableH264HighProfile = false; the Egl context allows hardware encoding from texture
        // frames.
        val encoderFactory = DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, false)
        val decoderFactory = DefaultVideoDecoderFactory(eglBase.eglBaseContext)

        peerConnectionFactory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioDeviceModule)
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .createPeerConnectionFactory()
        // The factory holds the module from here on.
        audioDeviceModule.release()
    }

    /**
     * Creates the connection with IceServerProvider.defaultIceServers straight away, then swaps in
     * servers fetched asynchronously. Unified Plan is required for the transceiver API that
     * createOffer uses and for onTrack. Continual gathering keeps producing candidates after the
     * initial gathering completes.
     */
    private fun createPeerConnection() {
        val iceServersList = IceServerProvider.defaultIceServers
        val config = PeerConnection.RTCConfiguration(iceServersList).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }

        peerConnection = peerConnectionFactory?.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState) {
                Log.d(TAG, "WebRTC Signaling state: $state")
            }

            // Only the initiator reacts to FAILED, and only in STABLE state, by running
            // createOffer again and sending a new offer through the repository; the answerer just
            // logs and waits.
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                Log.i(TAG, "WebRTC ICE Connection state: $state")
                when (state) {
                    PeerConnection.IceConnectionState.CONNECTED,
                    PeerConnection.IceConnectionState.COMPLETED -> {
                        _callConnected.value = true
                    }
                    PeerConnection.IceConnectionState.FAILED -> {
                        Log.w(TAG, "DirectWebRtc ICE Connection failed! Triggering ICE restart...")
                        if (isInitiator && peerConnection?.signalingState() == PeerConnection.SignalingState.STABLE) {
                            createOffer()
                        }
                    }
                    else -> {}
                }
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) {}

            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
                Log.d(TAG, "WebRTC ICE Gathering state: $state")
            }

            // Each local candidate is sent at once, with no buffering, as a map with "candidate",
            // "sdpMid" and "sdpMLineIndex", the keys extractIceCandidate reads on the other side.
            // A null sdpMid is sent as "0".
            override fun onIceCandidate(candidate: IceCandidate) {
                Log.i(TAG, "Generated local ICE candidate: ${candidate.sdpMid} / ${candidate.sdpMLineIndex}")
                val map = mapOf(
                    "candidate" to candidate.sdp,
                    "sdpMid" to (candidate.sdpMid ?: "0"),
                    "sdpMLineIndex" to candidate.sdpMLineIndex
                )
                chatRepository.sendIceCandidate(friendId, map)
            }

            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
            override fun onAddStream(mediaStream: MediaStream) {}
            override fun onRemoveStream(mediaStream: MediaStream) {}
            override fun onDataChannel(dataChannel: DataChannel) {}
            override fun onRenegotiationNeeded() {
                Log.d(TAG, "WebRTC onRenegotiationNeeded")
            }

            // If both this and onTrack fire for the same track, the repeated store and sink
            // application do no harm, because applyVideoSinks removes sinks before adding them.
            override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
                val track = receiver.track()
                Log.i(TAG, "WebRTC onAddTrack: kind=${track?.kind()} id=${track?.id()}")
                if (track is VideoTrack) {
                    remoteVideoTrack = track
                    track.setEnabled(true)
                    // Re-attach sinks on the main thread when track is mounted
                    scope.launch {
                        applyVideoSinks()
                    }
                }
            }

            // Same handling as onAddTrack, reading the track from the transceiver's receiver;
            // audio tracks are ignored here.
            override fun onTrack(transceiver: RtpTransceiver) {
                val track = transceiver.receiver.track()
                Log.i(TAG, "WebRTC onTrack: kind=${track?.kind()} id=${track?.id()}")
                if (track is VideoTrack) {
                    remoteVideoTrack = track
                    track.setEnabled(true)
                    scope.launch {
                        applyVideoSinks()
                    }
                }
            }
        })

        // If the fetch returns nothing, or the connection is gone by then, the default servers
        // stay in place. setConfiguration reports whether the new server list was accepted, and
        // only that result is logged.
        scope.launch {
            val dynamicServers = IceServerProvider.getIceServers(context)
            if (dynamicServers.isNotEmpty() && peerConnection != null) {
                val configUpdate = PeerConnection.RTCConfiguration(dynamicServers).apply {
                    sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                    continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                }
                val success = peerConnection?.setConfiguration(configUpdate) ?: false
                Log.i(TAG, "Dynamic ICE/TURN servers applied to direct call (count=${dynamicServers.size}, success=$success)")
            }
        }
    }

    /**
     * Puts the device into communication mode and creates and attaches the local audio track. Any
     * exception is logged and the call continues without local audio.
     */
    private fun setupAudio() {
        try {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.isSpeakerphoneOn = isVideoCall
            
            val audioConstraints = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            }
            
            // The goog* mandatory constraints request echo cancellation, gain control, a high-pass
            // filter and noise suppression in the software audio path, alongside the hardware
            // effects chosen in the device module.
            localAudioSource = peerConnectionFactory?.createAudioSource(audioConstraints)
            localAudioTrack = peerConnectionFactory?.createAudioTrack("ARDAMSa0", localAudioSource)
            localAudioTrack?.setEnabled(true)
            
            localAudioTrack?.let { track ->
                peerConnection?.addTrack(track, listOf("ARDAMS"))
                Log.i(TAG, "Attached local audio track to direct WebRTC connection")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error configuring local audio: ${e.message}", e)
        }
    }

    /**
     * Four collectors share the scope and stop when dispose cancels it. collectLatest cancels an
     * unfinished block when a new value arrives, but none of these blocks suspends, so each value
     * is handled in full.
     */
    private fun observeSignalingEvents() {
        scope.launch {
            chatRepository.callAnswerEvents.collectLatest { payload ->
                Log.i(TAG, "Received WebRTC Answer in DirectWebRtcCallManager")
                val sdp = extractSdp(payload.sdp)
                if (!sdp.isNullOrBlank()) {
                    handleRemoteAnswer(sdp)
                }
            }
        }
        scope.launch {
            chatRepository.iceCandidateEvents.collectLatest { candidateJson ->
                Log.d(TAG, "Received incoming ICE candidate in DirectWebRtcCallManager")
                val iceCandidate = extractIceCandidate(candidateJson.candidate)
                if (iceCandidate != null) {
                    // Candidates can arrive before the offer or answer is applied; the peer
                    // connection cannot use them yet, so they wait for drainPendingCandidates.
                    if (isRemoteDescriptionSet) {
                        peerConnection?.addIceCandidate(iceCandidate)
                    } else {
                        pendingIceCandidates.add(iceCandidate)
                    }
                } else {
                    Log.w(TAG, "Failed to parse incoming ICE candidate: $candidateJson")
                }
            }
        }
        scope.launch {
            // A reject and a call end are handled the same way: local teardown, then onCallEnded,
            // with nothing sent back to the peer.
            chatRepository.callRejectEvents.collectLatest {
                Log.i(TAG, "Received call reject in DirectWebRtcCallManager")
                dispose()
                onCallEnded()
            }
        }
        scope.launch {
            chatRepository.callEndEvents.collectLatest {
                Log.i(TAG, "Received call end in DirectWebRtcCallManager")
                dispose()
                onCallEnded()
            }
        }
    }

    /**
     * Reading enabled() on a native track that has already been disposed throws, so a throw counts
     * as invalid; null is invalid too.
     */
    private fun isTrackValid(track: MediaStreamTrack?): Boolean {
        if (track == null) return false
        return try {
            track.enabled()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Before creating the offer, makes sure a live local video track is sent. An existing video
     * transceiver is switched to SEND_RECV and given the track if it holds a different one;
     * otherwise a new SEND_RECV transceiver is added. The offer is sent to the peer only after the
     * local description is set.
     */
    private fun createOffer() {
        val existingVideoTransceiver = peerConnection?.transceivers?.find {
            it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
        }
        if ((_isVideoActive.value || isVideoCall) && isTrackValid(localVideoTrack)) {
            localVideoTrack?.let { track ->
                if (existingVideoTransceiver != null) {
                    existingVideoTransceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
                    try {
                        if (existingVideoTransceiver.sender.track() != track) {
                            // The false argument keeps ownership of the track with this class, so
                            // the sender does not dispose it; dispose frees it itself.
                            existingVideoTransceiver.sender.setTrack(track, false)
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Error setting track on video transceiver in direct createOffer: ${e.message}")
                    }
                } else {
                    try {
                        peerConnection?.addTransceiver(track, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV))
                    } catch (e: Exception) {
                        Log.w(TAG, "Error adding video transceiver in direct createOffer: ${e.message}")
                    }
                }
            }
        }

        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            // Video reception is requested when the call started as video or when video is active
            // now, so an audio call that turned on video also asks for the peer's video.
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (isVideoCall || _isVideoActive.value) "true" else "false"))
        }

        peerConnection?.createOffer(object : SdpObserverAdapter("createOffer") {
            override fun onCreateSuccess(desc: SessionDescription) {
                Log.i(TAG, "Direct call offer created. Setting local description...")
                peerConnection?.setLocalDescription(object : SdpObserverAdapter("setLocalOffer") {
                    override fun onSetSuccess() {
                        // The call type comes from isVideoCall, fixed at construction, not from
                        // the current video state. The payload map uses the "sdp" key that
                        // extractSdp reads.
                        chatRepository.sendCallOffer(friendId, if (isVideoCall) "VIDEO" else "AUDIO", mapOf("type" to "offer", "sdp" to desc.description))
                    }
                }, desc)
            }
        }, constraints)
    }

    /**
     * Chain for the answerer: apply the remote offer, mark it set, flush queued candidates, create
     * an answer, set it locally, and only then send it. A failure at any step is only logged by
     * SdpObserverAdapter and stops the chain.
     */
    private fun handleRemoteOffer(sdp: String) {
        val remoteDesc = SessionDescription(SessionDescription.Type.OFFER, sdp)
        peerConnection?.setRemoteDescription(object : SdpObserverAdapter("setRemoteOffer") {
            override fun onSetSuccess() {
                Log.i(TAG, "Remote offer set successfully. Creating answer...")
                isRemoteDescriptionSet = true
                
                // Drain queued candidates
                drainPendingCandidates()

                // Create answer
                val constraints = MediaConstraints().apply {
                    // The answer always asks to receive both audio and video, even for an audio
                    // call, so the caller can add video later.
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
                }
                peerConnection?.createAnswer(object : SdpObserverAdapter("createAnswer") {
                    override fun onCreateSuccess(desc: SessionDescription) {
                        Log.i(TAG, "Direct call answer created. Setting local description...")
                        peerConnection?.setLocalDescription(object : SdpObserverAdapter("setLocalAnswer") {
                            override fun onSetSuccess() {
                                chatRepository.sendCallAnswer(friendId, mapOf("type" to "answer", "sdp" to desc.description))
                            }
                        }, desc)
                    }
                }, constraints)
            }
        }, remoteDesc)
    }

    /**
     * Answers are applied only while the local offer is pending (HAVE_LOCAL_OFFER). Duplicates, or
     * answers that arrive after the state has returned to STABLE, are logged and dropped.
     */
    internal fun handleRemoteAnswer(sdp: String) {
        val signalingState = peerConnection?.signalingState()
        if (signalingState != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
            Log.w(TAG, "Ignoring remote answer in state: $signalingState")
            return
        }

        val remoteDesc = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        peerConnection?.setRemoteDescription(object : SdpObserverAdapter("setRemoteAnswer") {
            override fun onSetSuccess() {
                Log.i(TAG, "Remote answer set successfully. Draining ICE candidates...")
                // Set inside the success callback, so candidates arriving while the description is
                // still being applied keep queueing.
                isRemoteDescriptionSet = true
                drainPendingCandidates()
            }
        }, remoteDesc)
    }

    /**
     * Hands every queued candidate to the peer connection in arrival order. Removing each one
     * after adding it leaves candidates queued during the loop in place for a later drain.
     */
    private fun drainPendingCandidates() {
        for (candidate in pendingIceCandidates) {
            peerConnection?.addIceCandidate(candidate)
            pendingIceCandidates.remove(candidate)
        }
    }

    // 5. UI Renderer Binding & Assignments
    fun initFullscreenTextureView(renderer: VideoTextureViewRenderer) {
        // A renderer is initialised only when it differs from the one already bound; passing the
        // same view again just re-applies sinks.
        if (fullscreenTextureRenderer != renderer) {
            fullscreenTextureRenderer = renderer
            try {
                renderer.init(eglBase.eglBaseContext, object : RendererCommon.RendererEvents {
                    override fun onFirstFrameRendered() {
                        Log.i(TAG, "First video frame rendered on direct fullscreen TextureView")
                    }

                    // Example: 640x480 with rotation 90 gives an effective 480x640, which is
                    // portrait with ratio 0.75 and uses FILL. 1280x720 with rotation 0 is
                    // landscape with ratio about 1.78 and uses FIT. A zero effective height skips
                    // the division and falls back to 16/9 or 9/16.
                    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
                        val effectiveWidth = when (rotation) { 90, 270 -> videoHeight; else -> videoWidth }
                        val effectiveHeight = when (rotation) { 90, 270 -> videoWidth; else -> videoHeight }
                        val isLandscape = effectiveWidth > effectiveHeight
                        val aspectRatio = if (effectiveHeight > 0) {
                            effectiveWidth.toFloat() / effectiveHeight.toFloat()
                        } else if (isLandscape) 16f / 9f else 9f / 16f
                        Log.i(TAG, "Direct call resolution changed: ${videoWidth}x$videoHeight, rot=$rotation -> effective ${effectiveWidth}x${effectiveHeight}, isLandscape=$isLandscape, ratio=$aspectRatio")
                        _isRemoteLandscape.value = isLandscape
                        _remoteVideoAspectRatio.value = aspectRatio
                        
                        val autoType = if (isLandscape) {
                            RendererCommon.ScalingType.SCALE_ASPECT_FIT
                        } else {
                            RendererCommon.ScalingType.SCALE_ASPECT_FILL
                        }
                        currentFullscreenScalingType = autoType
                        _scalingTypeState.value = autoType
                        // The scaling change is posted to the view instead of applied inside the
                        // frame callback.
                        renderer.post {
                            renderer.setScalingType(autoType)
                        }
                    }
                })
                // Applies the last chosen scaling type right away, so a view bound again after a
                // toggle or a landscape frame starts with it.
                renderer.setScalingType(currentFullscreenScalingType)
            } catch (e: Exception) {
                Log.w(TAG, "Direct fullscreen texture renderer init: ${e.message}")
            }
        }
        applyVideoSinks()
    }

    /**
     * The picture-in-picture view takes no resolution events and always uses FILL.
     */
    fun initPipTextureView(renderer: VideoTextureViewRenderer) {
        if (pipTextureRenderer != renderer) {
            pipTextureRenderer = renderer
            try {
                renderer.init(eglBase.eglBaseContext, object : RendererCommon.RendererEvents {
                    override fun onFirstFrameRendered() {}

                    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {}
                })
                renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            } catch (e: Exception) {
                Log.w(TAG, "Direct PiP texture renderer init: ${e.message}")
            }
        }
        applyVideoSinks()
    }

    /**
     * true shows the local camera fullscreen and the remote feed in picture-in-picture; false
     * restores the default. Mirroring follows in applyVideoSinks.
     */
    fun swapVideoFeeds(localFullscreen: Boolean) {
        Log.i(TAG, "Swapping direct video feeds: isLocalFullscreen=$localFullscreen")
        isLocalFullscreen = localFullscreen
        applyVideoSinks()
    }

    /**
     * Adds a sink only to a live track. If adding to the local track throws IllegalStateException,
     * the track is treated as disposed: the reference is dropped, and enableLocalVideo is
     * scheduled to rebuild capture when video should be showing.
     */
    private fun safeAddSink(track: VideoTrack?, sink: VideoSink?) {
        if (track != null && sink != null && isTrackValid(track)) {
            try {
                track.addSink(sink)
            } catch (e: Exception) {
                Log.w(TAG, "safeAddSink error: ${e.message}")
                if (track == localVideoTrack && e is IllegalStateException) {
                    Log.w(TAG, "Direct call localVideoTrack was disposed, resetting for resurrection")
                    localVideoTrack = null
                    if (_isVideoActive.value || isVideoCall) {
                        scope.launch { enableLocalVideo() }
                    }
                }
            }
        }
    }

    /**
     * Errors are logged and ignored, so cleanup in applyVideoSinks continues with the other
     * renderer.
     */
    private fun safeRemoveSink(track: VideoTrack?, sink: VideoSink?) {
        if (track != null && sink != null && isTrackValid(track)) {
            try {
                track.removeSink(sink)
            } catch (e: Exception) {
                Log.w(TAG, "safeRemoveSink error: ${e.message}")
            }
        }
    }

    /**
     * Detaches both tracks from both views first, so no view ever holds two feeds, then attaches
     * each track to its slot. It returns early when no view is bound. Only the view that shows the
     * local camera is mirrored, and only for the front camera.
     */
    internal fun applyVideoSinks() {
        val fullscreen = fullscreenTextureRenderer
        val pip = pipTextureRenderer
        if (fullscreen == null && pip == null) return

        // Clean up old sinks from both containers
        fullscreen?.let {
            safeRemoveSink(localVideoTrack, it)
            safeRemoveSink(remoteVideoTrack, it)
        }
        pip?.let {
            safeRemoveSink(localVideoTrack, it)
            safeRemoveSink(remoteVideoTrack, it)
        }

        if (!isLocalFullscreen) {
            // Remote Video is fullscreen, Local Video is PIP
            fullscreen?.setMirror(false)
            pip?.setMirror(isFrontFacingCamera)
            safeAddSink(remoteVideoTrack, fullscreen)
            safeAddSink(localVideoTrack, pip)
        } else {
            // Local Video is fullscreen, Remote Video is PIP
            fullscreen?.setMirror(isFrontFacingCamera)
            pip?.setMirror(false)
            safeAddSink(localVideoTrack, fullscreen)
            safeAddSink(remoteVideoTrack, pip)
        }
    }

    // 6. Native Capture and control methods
    fun enableLocalVideo() {
        // Resume path: if the track is still alive, capture is restarted when it had been stopped,
        // and the track is re-enabled and re-routed. No new capturer or track is created.
        if (isTrackValid(localVideoTrack)) {
            // Capture was stopped by disableLocalVideo; restart it before re-enabling the track
            if (!_isVideoActive.value) {
                videoCapturer?.startCapture(640, 480, 25)
            }
            localVideoTrack?.setEnabled(true)
            _isVideoActive.value = true
            applyVideoSinks()
            return
        }

        // Any stale reference is cleared before a new capturer, helper thread, source and track
        // are built.
        localVideoTrack = null
        try {
            val enumerator = Camera2Enumerator(context)
            val deviceNames = enumerator.deviceNames
            // Prefers the first front-facing camera and otherwise uses the first device; with no
            // camera at all, video stays off and the call continues as audio.
            val selectedName = deviceNames.find { enumerator.isFrontFacing(it) } ?: deviceNames.firstOrNull()
            if (selectedName == null) {
                Log.w(TAG, "No camera found on device")
                return
            }

            videoCapturer = enumerator.createCapturer(selectedName, null)
            surfaceTextureHelper = SurfaceTextureHelper.create("DirectCaptureThread", eglBase.eglBaseContext)
            videoSource = peerConnectionFactory?.createVideoSource(false)
            
            videoCapturer?.initialize(surfaceTextureHelper, context, videoSource?.capturerObserver)
            // Captures at 640x480 and 25 frames per second, the same values the resume path uses.
            videoCapturer?.startCapture(640, 480, 25)

            localVideoTrack = peerConnectionFactory?.createVideoTrack("ARDAMSv0", videoSource)
            localVideoTrack?.setEnabled(true)
            
            // The flag is set and sinks are applied before the track is added to the peer
            // connection, so the local preview can appear even if addTrack fails.
            _isVideoActive.value = true
            applyVideoSinks()

            localVideoTrack?.let { track ->
                peerConnection?.addTrack(track, listOf("ARDAMS"))
                Log.i(TAG, "Attached local video track to direct connection")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error starting local video: ${e.message}", e)
        }
    }

    /**
     * Stops the camera but keeps the track and capturer, so a later enableLocalVideo takes the
     * resume path. A stopCapture error is logged and the state still switches to off.
     */
    fun disableLocalVideo() {
        try {
            videoCapturer?.stopCapture()
        } catch (e: Exception) {
            Log.w(TAG, "Error stopping video capture: ${e.message}")
        }
        localVideoTrack?.setEnabled(false)
        _isVideoActive.value = false
    }

    fun toggleVideo() {
        if (_isVideoActive.value) {
            disableLocalVideo()
        } else {
            enableLocalVideo()
        }
    }

    /**
     * The flow flips even when no audio track exists; the track is enabled only when the new state
     * is unmuted.
     */
    fun toggleMic() {
        val nextMuted = !_isAudioMuted.value
        _isAudioMuted.value = nextMuted
        localAudioTrack?.setEnabled(!nextMuted)
    }

    /**
     * Flips the flow and the AudioManager route together; dispose turns the loudspeaker off again.
     */
    fun toggleSpeakerphone() {
        val nextSpeaker = !_isSpeakerphoneOn.value
        _isSpeakerphoneOn.value = nextSpeaker
        audioManager.isSpeakerphoneOn = nextSpeaker
    }

    /**
     * FILL becomes FIT, and any other value becomes FILL. The next resolution change on the
     * fullscreen view replaces this choice with the automatic one.
     */
    fun toggleFullscreenScalingType(): RendererCommon.ScalingType {
        currentFullscreenScalingType = if (currentFullscreenScalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL) {
            RendererCommon.ScalingType.SCALE_ASPECT_FIT
        } else {
            RendererCommon.ScalingType.SCALE_ASPECT_FILL
        }
        fullscreenTextureRenderer?.setScalingType(currentFullscreenScalingType)
        _scalingTypeState.value = currentFullscreenScalingType
        return currentFullscreenScalingType
    }

    /**
     * Once the switch completes, the stored facing is updated and mirroring is applied to
     * whichever view currently shows the local camera. If no capturer exists, nothing happens.
     */
    fun switchCamera() {
        videoCapturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontFacing: Boolean) {
                isFrontFacingCamera = isFrontFacing
                if (!isLocalFullscreen) {
                    pipTextureRenderer?.setMirror(isFrontFacing)
                } else {
                    fullscreenTextureRenderer?.setMirror(isFrontFacing)
                }
            }
            override fun onCameraSwitchError(errorDescription: String?) {
                Log.e(TAG, "Camera switch error: $errorDescription")
            }
        })
    }

    /**
     * With notifyPeer = false, only the local teardown and onCallEnded run and nothing is sent to
     * the peer.
     */
    fun endCall(notifyPeer: Boolean = true) {
        if (notifyPeer) {
            chatRepository.sendCallEnd(friendId)
        }
        dispose()
        onCallEnded()
    }

    /**
     * Sends a reject instead of a call end, then tears down the same way as endCall.
     */
    fun rejectCall() {
        chatRepository.sendCallReject(friendId)
        dispose()
        onCallEnded()
    }

    /**
     * Teardown order: capture stops before the capturer and its helper are disposed; tracks go
     * before their sources; the connection is closed before it is disposed, and the factory only
     * after the connection; eglBase goes after everything that used its context. Audio routing is
     * then restored. All steps share one try, so an exception skips the rest, but the scope is
     * still cancelled.
     */
    fun dispose() {
        Log.i(TAG, "Disposing DirectWebRtcCallManager...")
        try {
            disableLocalVideo()

            videoCapturer?.dispose()
            surfaceTextureHelper?.dispose()

            localVideoTrack?.dispose()
            videoSource?.dispose()

            localAudioTrack?.setEnabled(false)
            localAudioTrack?.dispose()
            localAudioSource?.dispose()

            fullscreenTextureRenderer?.pauseVideo()
            fullscreenTextureRenderer = null

            pipTextureRenderer?.pauseVideo()
            pipTextureRenderer = null

            peerConnection?.close()
            peerConnection?.dispose()
            peerConnection = null

            peerConnectionFactory?.dispose()
            peerConnectionFactory = null

            eglBase.release()

            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.isSpeakerphoneOn = false
        } catch (e: Exception) {
            Log.e(TAG, "Error disposing DirectWebRtcCallManager: ${e.message}", e)
        }
        // The collectors and delayed jobs end with the call.
        scope.cancel()
    }

    // 7. Small helper Observer implementation
    open class SdpObserverAdapter(private val tag: String) : SdpObserver {
        /**
         * The methods do nothing by default, so callers override only the success step they need;
         * failures are logged with the step's tag and no further callback runs.
         */
        override fun onCreateSuccess(desc: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) {
            Log.e(TAG, "$tag onCreateFailure: $error")
        }
        override fun onSetFailure(error: String) {
            Log.e(TAG, "$tag onSetFailure: $error")
        }
    }
}
