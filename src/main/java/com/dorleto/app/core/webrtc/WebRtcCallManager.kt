/*
 * Runs one side of a one-to-one WebRTC call. The constructor builds a peer connection factory and
 * a peer connection, then adds a local audio track, a video transceiver (initiator only) and a
 * pre-negotiated data channel, and subscribes to the signalling flows. Offers, answers and ICE
 * candidates pass between the peer connection and CallSignalingClient. Offer collisions are
 * settled by role: the initiator ignores a colliding offer and the receiver rolls back, and a
 * receiver-side watchdog creates its own offer when none arrives. Local camera frames and remote
 * video are routed to a fullscreen and a PiP renderer by applyVideoSinks, which also sets
 * mirroring. State is exposed as StateFlows, and dispose releases native objects and cancels the
 * main-thread scope that every collector and delayed job runs in.
 */
package com.dorleto.app.core.webrtc

import android.content.Context
import android.media.AudioManager
import android.util.Log
import io.getstream.webrtc.android.ui.VideoTextureViewRenderer
import java.nio.charset.Charset
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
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
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * isInitiator selects the negotiation role. The initiator pre-allocates the video transceiver,
 * sends the first offer when the peer joins and drops colliding offers. The receiver waits for an
 * offer, rolls back its own offer on collision and offers itself only from its watchdog or its
 * video fallback. All setup runs in init, so constructing an instance starts the call.
 */
class WebRtcCallManager(
    private val context: Context,
    internal val signalingClient: CallSignalingClient,
    internal val isInitiator: Boolean
) {
    companion object {
        private const val TAG = "WebRtcCallManager"
        /**
         * Milliseconds the receiver's watchdog waits after a peer-joined event before it creates a
         * fallback offer of its own.
         */
        const val INITIAL_OFFER_FALLBACK_TIMEOUT_MS = 3000L
    }

    /**
     * Main-dispatcher scope for the signalling collectors, the receiver watchdog, the
     * track-polling loops and the renegotiation delays. dispose cancels it, which ends all of them
     * together.
     */
    internal val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Only one watchdog is kept: each peer-joined event on the receiver cancels the pending one
     * before it schedules a new one.
     */
    internal var receiverWatchdogJob: Job? = null
    /**
     * A watchdog captures this value when it is scheduled and acts only if the value still matches
     * when it fires. dispose increments it, so a timer that outlives the call does nothing.
     */
    internal var callGeneration: Long = 0
    /**
     * Set just before the watchdog issues its fallback offer. The code shown here only writes it.
     */
    internal var initialFallbackOfferCreated = false
    /**
     * Set by the first remote offer. The watchdog checks it so that no fallback offer follows an
     * offer that already arrived.
     */
    internal var authoritativeOfferReceived = false
    /**
     * True from the start of createOffer until the local description is set or creation or setting
     * fails. handleRemoteOffer counts it as a collision even while the signalling state still
     * reads STABLE.
     */
    internal var isMakingOffer = false
    /**
     * Becomes true once a remote offer or answer has been applied. The code shown here never
     * clears it.
     */
    internal var isRemoteDescriptionSet = false
    /**
     * Starts true and is cleared only by dispose.
     */
    internal var isCallActive = true

    /**
     * One EGL context is shared by the encoder and decoder factories, every renderer's init and
     * the capture SurfaceTextureHelper, so frames stay in the same GL context from capture to
     * display. dispose releases it.
     */
    val eglBase: EglBase = EglBase.create()

    private var peerConnectionFactory: PeerConnectionFactory? = null
    /**
     * Created once in init and nulled in dispose. Every later use goes through ?., so calls made
     * after dispose do nothing.
     */
    internal var peerConnection: PeerConnection? = null

    /**
     * Used to switch to communication mode and speakerphone at setup, by toggleSpeakerphone, and
     * to restore normal mode in dispose.
     */
    private val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // Video and Audio Tracks
    private var localAudioSource: AudioSource? = null
    /**
     * Enabled or disabled by setMicrophoneMute. It is never removed from the connection, so muting
     * sends silence over the same sender.
     */
    private var localAudioTrack: AudioTrack? = null
    private var videoSource: VideoSource? = null
    /**
     * Null until enableLocalVideo creates it. safeAddSink resets it to null when its native track
     * turns out to be disposed, so the next enableLocalVideo builds a new one.
     */
    internal var localVideoTrack: VideoTrack? = null
    /**
     * Set from onAddTrack, from onTrack, or from the receivers after an answer is applied. The
     * answer path binds a track only when this is still null.
     */
    internal var remoteVideoTrack: VideoTrack? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    /**
     * Holds either the channel from setupDataChannel or one the peer announces through
     * onDataChannel, which replaces it. Either way, its observer decodes incoming reactions.
     */
    private var dataChannel: DataChannel? = null

    /**
     * Remote candidates that arrive before any remote description exists. drainPendingCandidates
     * adds them in arrival order once an offer or answer has been applied.
     */
    internal val pendingIceCandidates = CopyOnWriteArrayList<IceCandidate>()

    // Renderers
    private var localRenderer: SurfaceViewRenderer? = null
    /**
     * Legacy renderers from initLocalSurfaceView and initRemoteSurfaceView. applyVideoSinks falls
     * back to them only when no PiP or fullscreen renderer is set.
     */
    private var remoteRenderer: SurfaceViewRenderer? = null

    // Reactive states
    internal val _isVideoActive = MutableStateFlow(false)
    /**
     * Shared video flag. Set by remote consent events, by respondVideoConsent(true) and by callers
     * of this internal field, and cleared by disableLocalVideo or a remote stop event. It decides
     * whether remote video is attached and whether offers request video.
     */
    val isVideoActive: StateFlow<Boolean> = _isVideoActive.asStateFlow()

    private val _isAudioMuted = MutableStateFlow(false)
    val isAudioMuted: StateFlow<Boolean> = _isAudioMuted.asStateFlow()

    private val _callConnected = MutableStateFlow(false)
    val callConnected: StateFlow<Boolean> = _callConnected.asStateFlow()

    /**
     * Starts true to match setupAudio, which turns the speakerphone on.
     */
    private val _isSpeakerphoneOn = MutableStateFlow(true)
    val isSpeakerphoneOn: StateFlow<Boolean> = _isSpeakerphoneOn.asStateFlow()

    private var fullscreenRenderer: SurfaceViewRenderer? = null
    private var fullscreenTextureRenderer: VideoTextureViewRenderer? = null
    private var pipRenderer: SurfaceViewRenderer? = null
    private var pipTextureRenderer: VideoTextureViewRenderer? = null
    /**
     * false puts the remote feed in the fullscreen slot and the local camera in PiP; true swaps
     * them. swapVideoFeeds sets it, and applyVideoSinks and the camera-switch handler read it to
     * decide which renderer to mirror.
     */
    private var isLocalFullscreen: Boolean = false

    // Track front-facing state so that applyVideoSinks knows whether to mirror the local preview
    private var isFrontFacingCamera: Boolean = true

    // Remote Landscape Orientation and aspect ratio detection states
    private val _isRemoteLandscape = MutableStateFlow(false)
    val isRemoteLandscape: StateFlow<Boolean> = _isRemoteLandscape.asStateFlow()

    /**
     * Starts at a portrait 9:16 until the first fullscreen frame reports its resolution.
     */
    private val _remoteVideoAspectRatio = MutableStateFlow(9f / 16f)
    val remoteVideoAspectRatio: StateFlow<Float> = _remoteVideoAspectRatio.asStateFlow()

    // Current fullscreen video scaling type state
    private val _scalingTypeState = MutableStateFlow(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
    val scalingTypeState: StateFlow<RendererCommon.ScalingType> = _scalingTypeState.asStateFlow()
    /**
     * Applied when a fullscreen renderer is first initialised. It is kept equal to
     * _scalingTypeState by every path that changes either value.
     */
    private var currentFullscreenScalingType: RendererCommon.ScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL

    init {
        initializePeerConnectionFactory()
        createPeerConnection()
        setupAudio()
        setupVideoTransceiver()
        setupDataChannel()
        observeSignalingEvents()
    }

    /**
     * Does nothing, and logs nothing, when no watchdog is pending. The reason is used only in the
     * log line.
     */
    internal fun cancelReceiverWatchdog(reason: String) {
        if (receiverWatchdogJob != null) {
            Log.d(TAG, "[WebRTC] INITIAL_OFFER_WATCHDOG_CANCELLED reason=$reason")
            receiverWatchdogJob?.cancel()
            receiverWatchdogJob = null
        }
    }

    /**
     * Global WebRTC initialisation followed by the factory. The audio device module turns on
     * hardware echo cancellation and noise suppression where the device offers them.
     */
    private fun initializePeerConnectionFactory() {
        val options = PeerConnectionFactory.InitializationOptions.builder(context)
            .setEnableInternalTracer(false)
            .createInitializationOptions()
        PeerConnectionFactory.initialize(options)

        val audioModule = JavaAudioDeviceModule.builder(context)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()

        // The two flags enable the Intel VP8 hardware encoder and disable H.264 High Profile. Both
        // factories use the shared EGL context for texture frames.
        val encoderFactory = DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, false)
        val decoderFactory = DefaultVideoDecoderFactory(eglBase.eglBaseContext)

        peerConnectionFactory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioModule)
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .createPeerConnectionFactory()
        // The factory holds the module from here on.
        audioModule.release()
    }

    private fun createPeerConnection() {
        // The connection starts with the static default servers. The coroutine at the end of this
        // method may later replace them with the fetched list.
        val iceServers = IceServerProvider.defaultIceServers
        // Unified Plan is required by the transceiver API used throughout this class. Continual
        // gathering keeps producing candidates as the network changes, and onIceCandidate sends
        // each one as soon as it appears.
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }

        peerConnection = peerConnectionFactory?.createPeerConnection(
            rtcConfig,
            object : PeerConnection.Observer {
                override fun onSignalingChange(signalingState: PeerConnection.SignalingState) {
                    Log.d(TAG, "WebRTC Signaling state: $signalingState")
                }

                override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState) {
                    Log.i(TAG, "WebRTC ICE Connection state: $iceConnectionState")
                    // CONNECTED and COMPLETED both set callConnected to true. Nothing in this
                    // class sets it back to false.
                    when (iceConnectionState) {
                        PeerConnection.IceConnectionState.CONNECTED,
                        PeerConnection.IceConnectionState.COMPLETED -> {
                            _callConnected.value = true
                        }
                        PeerConnection.IceConnectionState.FAILED -> {
                            Log.w(TAG, "WebRTC ICE Connection failed! Triggering ICE restart...")
                            // Only the initiator restarts ICE, and only from STABLE, so a restart
                            // never overlaps an offer already in flight. The receiver waits for
                            // the initiator's restart offer. The restart offer requests video only
                            // while video is active.
                            if (isInitiator && peerConnection?.signalingState() == PeerConnection.SignalingState.STABLE) {
                                val constraints = MediaConstraints().apply {
                                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (_isVideoActive.value) "true" else "false"))
                                    mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
                                }
                                // Unlike createOffer, this path does not set isMakingOffer. A
                                // remote offer arriving meanwhile is therefore judged by the
                                // signalling state alone, which is HAVE_LOCAL_OFFER once the local
                                // description is set.
                                peerConnection?.createOffer(object : SdpObserverAdapter("iceRestartOffer") {
                                    override fun onCreateSuccess(desc: SessionDescription) {
                                        peerConnection?.setLocalDescription(object : SdpObserverAdapter("setLocalIceRestartOffer") {
                                            override fun onSetSuccess() {
                                                signalingClient.sendOffer(desc.description)
                                            }
                                        }, desc)
                                    }
                                }, constraints)
                            }
                        }
                        else -> {}
                    }
                }

                override fun onIceConnectionReceivingChange(receiving: Boolean) {}

                override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState) {
                    Log.d(TAG, "WebRTC ICE Gathering state: $iceGatheringState")
                }

                // Every local candidate is sent at once with no local buffering. A missing sdpMid
                // is sent as "0".
                override fun onIceCandidate(candidate: IceCandidate) {
                    Log.i(TAG, "Discovered local ICE candidate: ${candidate.sdpMid} / ${candidate.sdpMLineIndex}")
                    signalingClient.sendIceCandidate(
                        candidate.sdpMid ?: "0",
                        candidate.sdpMLineIndex,
                        candidate.sdp
                    )
                }

                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}

                override fun onAddStream(stream: MediaStream) {
                    Log.i(TAG, "WebRTC onAddStream (legacy): ${stream.id}")
                }

                override fun onRemoveStream(stream: MediaStream) {}

                // A channel announced by the peer replaces the field and gets the same reaction
                // observer. The channel previously held is not closed here.
                override fun onDataChannel(dataChannel: DataChannel) {
                    Log.i(TAG, "WebRTC onDataChannel: ${dataChannel.label()}")
                    this@WebRtcCallManager.dataChannel = dataChannel
                    registerDataChannelObserver(dataChannel)
                }

                override fun onRenegotiationNeeded() {
                    Log.d(TAG, "WebRTC onRenegotiationNeeded")
                }

                // Remote audio is forced on at full volume. Remote video is stored, and if video
                // is active, the loop polls up to 10 times at 50 ms (500 ms at most) for a usable
                // track before applying sinks. If the track is still unusable after that,
                // applyVideoSinks runs anyway and safeAddSink skips it.
                override fun onAddTrack(rtpReceiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
                    val track = rtpReceiver.track()
                    Log.i(TAG, "WebRTC onAddTrack: kind=${track?.kind()} id=${track?.id()}")
                    if (track is AudioTrack) {
                        track.setEnabled(true)
                        track.setVolume(1.0)
                        Log.i(TAG, "WebRTC remote AudioTrack enabled and volume set to 1.0")
                    } else if (track is VideoTrack) {
                        this@WebRtcCallManager.remoteVideoTrack = track
                        track.setEnabled(true)
                        if (_isVideoActive.value) {
                            scope.launch {
                                var attempts = 0
                                while (!isTrackValid(this@WebRtcCallManager.remoteVideoTrack) && attempts < 10) {
                                    delay(50)
                                    attempts++
                                }
                                applyVideoSinks()
                            }
                        }
                    }
                }

                // Same handling as onAddTrack, so whichever of the two callbacks fires, the
                // outcome is the same. If both fire for one track, the second one just reassigns
                // that track and applies the sinks again.
                override fun onTrack(transceiver: RtpTransceiver) {
                    val track = transceiver.receiver.track()
                    Log.i(TAG, "WebRTC onTrack: kind=${track?.kind()} id=${track?.id()}")
                    if (track is AudioTrack) {
                        track.setEnabled(true)
                        track.setVolume(1.0)
                        Log.i(TAG, "WebRTC remote AudioTrack enabled and volume set to 1.0")
                    } else if (track is VideoTrack) {
                        this@WebRtcCallManager.remoteVideoTrack = track
                        track.setEnabled(true)
                        if (_isVideoActive.value) {
                            scope.launch {
                                var attempts = 0
                                while (!isTrackValid(this@WebRtcCallManager.remoteVideoTrack) && attempts < 10) {
                                    delay(50)
                                    attempts++
                                }
                                applyVideoSinks()
                            }
                        }
                    }
                }
            }
        )

        // Fetch dynamic ICE/TURN servers asynchronously and apply them to the peer connection
        scope.launch {
            // The fetched servers are applied only when the list is non-empty and the connection
            // still exists. An empty list keeps the defaults, and a null connection logs nothing.
            // success is false when setConfiguration rejects the new configuration.
            val dynamicIce = IceServerProvider.getIceServers(context)
            if (dynamicIce.isNotEmpty() && peerConnection != null) {
                val newConfig = PeerConnection.RTCConfiguration(dynamicIce).apply {
                    sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                    continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                }
                val success = peerConnection?.setConfiguration(newConfig) ?: false
                Log.i(TAG, "Dynamic ICE/TURN servers applied (count=${dynamicIce.size}, success=$success)")
            }
        }
    }

    /**
     * Puts the device into communication mode with the speaker on, then creates the local audio
     * source and track. Any exception is logged and the call carries on without local audio,
     * because mute and dispose tolerate a null track.
     */
    private fun setupAudio() {
        try {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.isSpeakerphoneOn = true

            val audioConstraints = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            }
            // The goog-prefixed constraints ask for echo cancellation, gain control, a high-pass
            // filter and noise suppression on the captured audio.
            localAudioSource = peerConnectionFactory?.createAudioSource(audioConstraints)
            localAudioTrack = peerConnectionFactory?.createAudioTrack("ARDAMSa0", localAudioSource)

            localAudioTrack?.setEnabled(true)
            localAudioTrack?.let {
                // addTrack creates the audio transceiver, which is the first one on the
                // connection.
                peerConnection?.addTrack(it, listOf("ARDAMS"))
                Log.i(TAG, "Attached local audio track to WebRTC connection")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error configuring local audio: ${e.message}", e)
        }
    }

    // Finds the video transceiver, preferring one that already has a negotiated mid
    internal fun getVideoTransceiver(): RtpTransceiver? {
        // Example: on the initiator before the first negotiation, the only video transceiver is
        // the INACTIVE one with a null mid, so step 1 finds nothing and step 2 returns it. After
        // negotiation its mid is set, so step 1 returns it even if another video transceiver
        // without a mid has been added since. With no connection, both steps return null.
        val allTransceivers = peerConnection?.transceivers
        // 1. Try finding the video transceiver with a registered `mid` (active in negotiation)
        val byMid = allTransceivers?.firstOrNull { t ->
            t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO && t.mid != null
        }
        if (byMid != null) return byMid

        // 2. Fallback: find any video transceiver (e.g. the pre-allocated one)
        return allTransceivers?.firstOrNull { t ->
            t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
        }
    }

    /**
     * Only the initiator pre-allocates video. The receiver gets its video transceiver when it
     * applies the initiator's offer. INACTIVE gives the first offer a video m-line without media,
     * which enableLocalVideo or createOffer later upgrades with setDirection(SEND_RECV). The
     * hasVideo check prevents adding a second one. Failures are logged and setup continues.
     */
    private fun setupVideoTransceiver() {
        if (!isInitiator) {
            Log.d(TAG, "Receiver skipping pre-allocation of video transceiver (m-line 1 is negotiated via initiator offer)")
            return
        }
        try {
            val hasVideo = peerConnection?.transceivers?.any { t ->
                t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
            } ?: false
            if (!hasVideo) {
                peerConnection?.addTransceiver(
                    MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                    RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiver.RtpTransceiverDirection.INACTIVE,
                        listOf("ARDAMS")
                    )
                )
                Log.i(TAG, "Pre-allocated video transceiver with INACTIVE direction (m-line 1)")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Notice setting up video transceiver: ${e.message}")
        }
    }

    /**
     * negotiated=true with id 0 means each side creates the channel itself and no in-band open
     * message is sent, so both peers must use id 0 for the channels to meet. The null check skips
     * creation when a channel is already held.
     */
    private fun setupDataChannel() {
        try {
            if (dataChannel == null) {
                val init = DataChannel.Init().apply {
                    negotiated = true
                    id = 0
                }
                val dc = peerConnection?.createDataChannel("reactions", init)
                if (dc != null) {
                    this.dataChannel = dc
                    registerDataChannelObserver(dc)
                    Log.i(TAG, "Pre-allocated reactions DataChannel id=0 (m-line 2)")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Notice setting up data channel: ${e.message}")
        }
    }

    // The signalling listeners subscribe at once (undispatched): the client keeps no event for late listeners.
    private fun observeSignalingEvents() {
        // Handles each peer-joined event according to role, logging the current negotiation state
        // first.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            signalingClient.peerJoinedEvents.collect {
                val state = peerConnection?.signalingState()
                val hasLocalDesc = peerConnection?.localDescription != null
                val hasRemoteDesc = peerConnection?.remoteDescription != null
                Log.i(TAG, "PeerJoined WebSocket signal received! isInitiator=$isInitiator, state=$state, hasLocal=$hasLocalDesc, hasRemote=$hasRemoteDesc")

                if (!isInitiator) {
                    Log.i(TAG, "[BIDIRECTIONAL_CALL_TROUBLESHOOTING] Initiator joined and config has arrived on Receiver session! Starting Receiver Watchdog (3000ms active timer)...")
                    receiverWatchdogJob?.cancel()

                    // This captures the generation at scheduling time. A dispose before the timer
                    // fires bumps callGeneration, so isStillCurrent turns false.
                    val scheduledGeneration = callGeneration
                    // Launched inside the collector coroutine, so the watchdog is cancelled along
                    // with the collector when the scope is cancelled. Example: the peer joins at
                    // t=0 and no offer arrives, so at 3000 ms the state is still STABLE and a
                    // fallback offer is made. If an offer arrives at 1200 ms instead,
                    // handleRemoteOffer cancels this job and sets authoritativeOfferReceived.
                    receiverWatchdogJob = launch {
                        delay(INITIAL_OFFER_FALLBACK_TIMEOUT_MS)
                        val timerState = peerConnection?.signalingState()
                        val isStillCurrent = callGeneration == scheduledGeneration

                        // All four conditions must hold. Any offer already received, a negotiation
                        // in progress or a closed call turns the timer into a logged no-op.
                        if (isStillCurrent && timerState == PeerConnection.SignalingState.STABLE && !isInitiator && !authoritativeOfferReceived) {
                            Log.w(TAG, "[WebRTC] INITIAL_OFFER_TIMEOUT receiver waited 3000ms with no offer. Triggering recovery!")
                            Log.w(TAG, "[WebRTC] NO_REMOTE_SDP_AFTER_JOIN: generating fallback local offer via watchdog (hasLocal=${peerConnection?.localDescription != null})")
                            initialFallbackOfferCreated = true
                            createOffer(isFallback = true)
                        } else {
                            Log.d(TAG, "[WebRTC] Receiver Watchdog fired, but ignoring because: isStillCurrent=$isStillCurrent, timerState=$timerState, authoritativeReceived=$authoritativeOfferReceived")
                        }
                    }
                } else {
                    Log.i(TAG, "Initiator received PeerJoined response from Receiver! Creating Offer...")
                    // The initiator offers only from STABLE. A peer-joined event that arrives in
                    // any other state is dropped with no retry here.
                    if (state == PeerConnection.SignalingState.STABLE) {
                        createOffer()
                    }
                }
            }
        }

        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Every remote offer goes through collision handling in handleRemoteOffer.
            signalingClient.offerEvents.collect { sdp ->
                handleRemoteOffer(sdp)
            }
        }

        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            signalingClient.answerEvents.collect { sdp ->
                handleRemoteAnswer(sdp)
            }
        }

        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Candidates are rebuilt from the signalling payload. They wait in
            // pendingIceCandidates until a remote description exists, because addIceCandidate
            // needs one.
            signalingClient.iceCandidateEvents.collect { candidate ->
                val ic = IceCandidate(
                    candidate.sdpMid,
                    candidate.sdpMLineIndex,
                    candidate.candidate
                )
                if (peerConnection?.remoteDescription == null) {
                    Log.w(TAG, "Buffering early remote ICE candidate...")
                    pendingIceCandidates.add(ic)
                } else {
                    // false means the connection rejected the candidate or no longer exists. It is
                    // only logged.
                    val added = peerConnection?.addIceCandidate(ic) ?: false
                    Log.d(TAG, "Added remote ICE candidate success=$added")
                }
            }
        }

        // Started normally rather than UNDISPATCHED. On true, video is marked active and the local
        // camera is started or resumed. On false, only the flag is cleared: capture and sinks are
        // left as they are.
        scope.launch {
            signalingClient.videoStateChangedEvents.collect { enabled ->
                Log.d(TAG, "Remote video state event: $enabled")
                if (enabled) {
                    Log.i(TAG, "Remote peer accepted video consent")
                    _isVideoActive.value = true
                    enableLocalVideo()
                } else {
                    Log.i(TAG, "Remote peer stopped video")
                    _isVideoActive.value = false
                }
            }
        }
    }

    /**
     * A disposed native track throws when it is queried, so a call to enabled() that succeeds is
     * taken as proof that the track can still be used. null counts as unusable.
     */
    internal fun isTrackValid(track: MediaStreamTrack?): Boolean {
        if (track == null) return false
        return try {
            track.enabled()
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Builds an offer, first upgrading the video transceiver when video is wanted. The transceiver
     * is set to SEND_RECV with the local track attached, or, when none exists yet, a new SEND_RECV
     * transceiver is created around the local track. Example: a receiver with consent approved but
     * no transceiver, and a live camera track, adds one. Without a live track, it adds nothing and
     * still offers.
     */
    internal fun createOffer(isFallback: Boolean = false) {
        val videoTransceiverLocal = getVideoTransceiver()
        // Video counts as wanted when it is active locally or when the signalling client reports
        // consent approval, so an offer can request video before the camera has started.
        val shouldUpgradeToSendRecv = _isVideoActive.value || signalingClient.isVideoConsentApproved.value

        if (shouldUpgradeToSendRecv) {
            if (videoTransceiverLocal != null) {
                videoTransceiverLocal.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)

                // Attach the active local video track if available
                if (isTrackValid(localVideoTrack)) {
                    localVideoTrack?.let { vt ->
                        try {
                            // takeOwnership is false, so the sender will not dispose the track.
                            // Comparing with the current track avoids replacing a track with
                            // itself.
                            if (videoTransceiverLocal.getSender()?.track() != vt) {
                                videoTransceiverLocal.getSender()?.setTrack(vt, false)
                            }
                            videoTransceiverLocal.getSender()?.setStreams(listOf("ARDAMS"))
                        } catch (e: Exception) {
                            Log.w(TAG, "Error setting track on video transceiver in createOffer: ${e.message}")
                        }
                    }
                }
            } else {
                if (isTrackValid(localVideoTrack)) {
                    localVideoTrack?.let { vt ->
                        try {
                            peerConnection?.addTransceiver(
                                vt,
                                RtpTransceiver.RtpTransceiverInit(
                                    RtpTransceiver.RtpTransceiverDirection.SEND_RECV,
                                    listOf("ARDAMS")
                                )
                            )
                        } catch (e: Exception) {
                            Log.w(TAG, "Error adding video transceiver in createOffer: ${e.message}")
                        }
                    }
                }
            }
        }

        // OfferToReceiveVideo follows the same wanted-video decision as the transceiver upgrade
        // above.
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (shouldUpgradeToSendRecv) "true" else "false"))
        }

        // Cleared in each of the three outcome callbacks: local description set, set failure, or
        // create failure.
        isMakingOffer = true
        peerConnection?.createOffer(
            object : SdpObserverAdapter("createOffer") {
                override fun onCreateSuccess(desc: SessionDescription) {
                    val sdp = desc.description
                    Log.i(TAG, "Local OFFER created. Setting LocalDescription...")
                    peerConnection?.setLocalDescription(object : SdpObserverAdapter("setLocalOffer") {
                        override fun onSetSuccess() {
                            Log.i(TAG, "Local Description set. Sending OFFER over signaling socket...")
                            // The offer is sent only after it has been applied locally, so the
                            // connection is already in HAVE_LOCAL_OFFER when the answer can come
                            // back.
                            signalingClient.sendOffer(sdp)
                            isMakingOffer = false
                            if (isFallback) {
                                Log.i(TAG, "[WebRTC] INITIAL_OFFER_CREATED localTriggered=false (via remote-join possible-collision / PeerJoined fallback)")
                            }
                        }
                        override fun onSetFailure(error: String) {
                            super.onSetFailure(error)
                            isMakingOffer = false
                        }
                    }, desc)
                }
                override fun onCreateFailure(error: String) {
                    super.onCreateFailure(error)
                    isMakingOffer = false
                }
            },
            constraints
        )
    }

    /**
     * Handles a remote offer with fixed roles: the initiator is the side that ignores collisions,
     * and the receiver is the side that rolls back. Any offer first cancels the receiver watchdog
     * and marks an offer as received.
     */
    internal fun handleRemoteOffer(sdp: String) {
        // Mark as received and cancel watchdog
        authoritativeOfferReceived = true
        cancelReceiverWatchdog("authoritative_offer_already_received")

        val signalingState = peerConnection?.signalingState()
        // Example: the receiver's fallback offer sits in HAVE_LOCAL_OFFER when the initiator's
        // offer arrives, so this is a collision. The receiver rolls back and applies the remote
        // offer, while the initiator in the same position returns and waits for the answer to its
        // own offer.
        val isCollision = isMakingOffer || (signalingState != null && signalingState != PeerConnection.SignalingState.STABLE)

        Log.i(TAG, "[WebRTC] INITIAL_OFFER_RECEIVED Handling remote offer in state: $signalingState, isInitiator=$isInitiator, isMakingOffer=$isMakingOffer, isCollision=$isCollision")

        if (isCollision) {
            Log.w(TAG, "Offer collision detected in state: $signalingState, isMakingOffer=$isMakingOffer")
            if (isInitiator) {
                Log.w(TAG, "Impolite peer ignoring colliding offer (isMakingOffer=$isMakingOffer, state=$signalingState)")
                return
            } else {
                // A rollback is attempted only when the state is not STABLE. If the collision
                // comes only from isMakingOffer with the state still STABLE, there is nothing to
                // roll back and the offer is applied directly below.
                if (signalingState != null && signalingState != PeerConnection.SignalingState.STABLE) {
                    try {
                        peerConnection?.setLocalDescription(object : SdpObserverAdapter("rollback") {
                            override fun onSetSuccess() {
                                super.onSetSuccess()
                                Log.i(TAG, "Rollback succeeded, applying remote offer in state: ${peerConnection?.signalingState()}")
                                // Applied from the callback so that the offer is set only after
                                // the rollback has finished.
                                applyRemoteOffer(sdp)
                            }
                            override fun onSetFailure(error: String) {
                                super.onSetFailure(error)
                                Log.e(TAG, "Rollback failed: $error, attempting to apply remote offer")
                                // A failed rollback still tries the offer. setRemoteDescription
                                // then reports its own failure if the state does not allow it.
                                applyRemoteOffer(sdp)
                            }
                        }, SessionDescription(SessionDescription.Type.ROLLBACK, ""))
                        // The offer is applied by the rollback callback, so this path must not
                        // apply it a second time. If setLocalDescription throws, execution falls
                        // through and applies it immediately.
                        return
                    } catch (e: Exception) {
                        Log.w(TAG, "Rollback attempt: ${e.message}")
                    }
                }
            }
        }
        applyRemoteOffer(sdp)
    }

    /**
     * Sets the remote offer, then adds any buffered candidates, then creates and sends the answer.
     * A failure to set the offer is only logged by the adapter, and no answer is sent.
     */
    private fun applyRemoteOffer(sdp: String) {
        val remoteOfferDesc = SessionDescription(SessionDescription.Type.OFFER, sdp)
        peerConnection?.setRemoteDescription(object : SdpObserverAdapter("setRemoteOffer") {
            override fun onSetSuccess() {
                Log.i(TAG, "Remote offer set successfully. Draining pending ICE candidates & creating answer...")

                // Cancelled again here for the case where an offer is applied without passing
                // through handleRemoteOffer first.
                isRemoteDescriptionSet = true
                cancelReceiverWatchdog("remote_description_set")

                // Buffered candidates are added now, since the remote description they depend on
                // is in place.
                drainPendingCandidates()

                // createAnswer runs on the main-dispatcher scope rather than inside the SDP
                // observer callback.
                scope.launch {
                    val answerConstraints = MediaConstraints().apply {
                        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                        // Video reception is requested only when the offer text contains a video
                        // m-line, so an audio-only offer gets an audio-only answer.
                        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (sdp.contains("m=video")) "true" else "false"))
                    }
                    peerConnection?.createAnswer(object : SdpObserverAdapter("createAnswer") {
                        override fun onCreateSuccess(desc: SessionDescription) {
                            peerConnection?.setLocalDescription(object : SdpObserverAdapter("setLocalAnswer") {
                                override fun onSetSuccess() {
                                    Log.i(TAG, "Local answer set. Sending ANSWER over signaling socket...")
                                    // The answer is sent after it has been applied as the local
                                    // description, which returns the connection to STABLE.
                                    signalingClient.sendAnswer(desc.description)
                                }
                            }, desc)
                        }
                    }, answerConstraints)
                }
            }
        }, remoteOfferDesc)
    }

    /**
     * Incoming messages are decoded as UTF-8 JSON. Only type "reaction" is used, and its
     * data.emoji string is pushed to the app event bus. Other types are ignored, and malformed or
     * incomplete JSON is logged and dropped. State changes are only logged.
     */
    private fun registerDataChannelObserver(dc: DataChannel) {
        dc.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}
            override fun onStateChange() {
                val state = dc.state()
                Log.i(TAG, "DataChannel [${dc.label()}] state changed: ${dc.state()}")
                if (state == DataChannel.State.OPEN) {
                    Log.i(TAG, "[BIDIRECTIONAL_REACTIONS_DIAGNOSTICS] DataChannel is OPEN! Local peer can now transmit emoji reactions.")
                }
            }
            override fun onMessage(buffer: DataChannel.Buffer) {
                Log.d(TAG, "[REACTION_RECEIVER_DIAGNOSTICS] Received raw message over DataChannel. Buffer size = ${buffer?.data?.remaining() ?: 0} octets")
                buffer?.let {
                    // Reading the remaining bytes consumes the buffer's position.
                    val bytes = ByteArray(it.data.remaining())
                    it.data.get(bytes)
                    val text = String(bytes, Charset.forName("UTF-8"))
                    Log.i(TAG, "[REACTION_RECEIVER_DIAGNOSTICS] Payload successfully parsed from DataChannel: '$text'")

                    try {
                        val jsonObj = org.json.JSONObject(text)
                        // getString throws when a key is missing, and the outer catch logs that
                        // case like any other decode failure.
                        if (jsonObj.getString("type") == "reaction") {
                            val reactionDataObj = jsonObj.getJSONObject("data")
                            val emoji = reactionDataObj.getString("emoji")
                            Log.i(TAG, "[BIDIRECTIONAL_REACTIONS_DIAGNOSTICS] Parsed incoming emoji reaction over DataChannel: '$emoji'")

                            try {
                                // Kept in its own try so that a failure to reach the event bus is
                                // logged apart from a decode failure.
                                val eventBus = com.dorleto.app.core.di.AppContainer.instance.getEventBus()
                                eventBus.emitReaction(emoji)
                                Log.i(TAG, "[REACTION_RECEIVER_DIAGNOSTICS] Pushed valid emoji '$emoji' to AppEventBus")
                            } catch (inner: Exception) {
                                Log.w(TAG, "[REACTION_RECEIVER_DIAGNOSTICS] Could not push reaction to AppEventBus: ${inner.message}")
                            }
                        }
                    } catch (ex: Exception) {
                        Log.w(TAG, "[BIDIRECTIONAL_REACTIONS_DIAGNOSTICS] Could not decode DataChannel packet payload: ${ex.message}")
                    }
                }
            }
        })
    }

    /**
     * Answers are accepted only in HAVE_LOCAL_OFFER. Example: a duplicate answer arriving after
     * the first was applied finds the state STABLE and is ignored. After a successful set,
     * buffered candidates are drained and any remote video receiver is bound.
     */
    internal fun handleRemoteAnswer(sdp: String) {
        val signalingState = peerConnection?.signalingState()
        Log.i(TAG, "Handling remote answer in state: $signalingState")
        if (signalingState != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
            Log.w(TAG, "Ignoring remote ANSWER received in non-HAVE_LOCAL_OFFER state: $signalingState")
            return
        }
        val remoteAnswerDesc = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        peerConnection?.setRemoteDescription(object : SdpObserverAdapter("setRemoteAnswer") {
            override fun onSetSuccess() {
                Log.i(TAG, "Remote answer set successfully. Draining ICE candidates...")
                // Set before draining so that the flag already reflects the applied description.
                isRemoteDescriptionSet = true
                drainPendingCandidates()
                // Bind the remote video track as soon as the answer is applied
                peerConnection?.receivers?.forEach { receiver ->
                    val track = receiver.track()
                    // Binds only when no remote track is held yet, so a track already set by
                    // onTrack or onAddTrack is kept. It uses the same 500 ms polling before
                    // applying sinks.
                    if (track is VideoTrack) {
                        if (remoteVideoTrack == null) {
                            Log.i(TAG, "Binding remote video track on ANSWER: id=${track.id()}")
                            this@WebRtcCallManager.remoteVideoTrack = track
                            track.setEnabled(true)
                            if (_isVideoActive.value) {
                                scope.launch {
                                    var attempts = 0
                                    while (!isTrackValid(remoteVideoTrack) && attempts < 10) {
                                        delay(50)
                                        attempts++
                                    }
                                    applyVideoSinks()
                                }
                            }
                        }
                    }
                }
            }
        }, remoteAnswerDesc)
    }

    /**
     * Adds each buffered candidate in order and ignores each result, then empties the buffer. With
     * no connection, the candidates are dropped.
     */
    private fun drainPendingCandidates() {
        val iterator = pendingIceCandidates.iterator()
        while (iterator.hasNext()) {
            val cand = iterator.next()
            peerConnection?.addIceCandidate(cand)
        }
        pendingIceCandidates.clear()
    }

    // ==================== PUBLIC CONTROLS ====================

    fun setMicrophoneMute(muted: Boolean) {
        // The flag is updated even when no local audio track exists, so observers still see the
        // requested state.
        _isAudioMuted.value = muted
        localAudioTrack?.setEnabled(!muted)
        Log.i(TAG, "Microphone mute state changed: muted=$muted")
    }

    /**
     * Returns the new state: true means the microphone is now muted.
     */
    fun toggleMicrophone(): Boolean {
        val nextMuteState = !_isAudioMuted.value
        setMicrophoneMute(nextMuteState)
        return nextMuteState
    }

    /**
     * The flag flips before the audio manager call, so a failure leaves the flag and the device
     * out of step. Returns the new speaker state.
     */
    fun toggleSpeakerphone(): Boolean {
        val nextState = !_isSpeakerphoneOn.value
        _isSpeakerphoneOn.value = nextState
        try {
            audioManager.isSpeakerphoneOn = nextState
            Log.i(TAG, "Speakerphone toggled: isSpeakerphoneOn=$nextState")
        } catch (e: Exception) {
            Log.w(TAG, "Error toggling speakerphone: ${e.message}")
        }
        return nextState
    }

    /**
     * A renderer is initialised only the first time it is passed. Passing the same view again just
     * reapplies the sinks. A renderer that was already initialised elsewhere makes init throw,
     * which is logged, and the view is still used as a sink.
     */
    fun initFullscreenSurfaceView(renderer: SurfaceViewRenderer) {
        if (fullscreenRenderer != renderer) {
            fullscreenRenderer = renderer
            try {
                renderer.init(eglBase.eglBaseContext, object : RendererCommon.RendererEvents {
                    override fun onFirstFrameRendered() {
                        Log.i(TAG, "First video frame rendered on fullscreen SurfaceView")
                    }
                    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
                        // Dimensions are swapped for 90 and 270 degree rotations. Example: 640x480
                        // at rotation 90 becomes 480x640, which is portrait with ratio 0.75, and
                        // gets SCALE_ASPECT_FILL. 1280x720 at rotation 0 is landscape with ratio
                        // about 1.78 and gets SCALE_ASPECT_FIT. A zero height uses 16:9 or 9:16 by
                        // orientation.
                        val effectiveWidth = if (rotation == 90 || rotation == 270) videoHeight else videoWidth
                        val effectiveHeight = if (rotation == 90 || rotation == 270) videoWidth else videoHeight
                        val isLandscape = effectiveWidth > effectiveHeight
                        val aspect = if (effectiveHeight > 0) effectiveWidth.toFloat() / effectiveHeight.toFloat() else if (isLandscape) 16f / 9f else 9f / 16f

                        Log.i(TAG, "Fullscreen resolution changed: ${videoWidth}x${videoHeight}, rot=$rotation -> effective ${effectiveWidth}x${effectiveHeight}, isLandscape=$isLandscape, ratio=$aspect")
                        _isRemoteLandscape.value = isLandscape
                        _remoteVideoAspectRatio.value = aspect

                        // Dynamically adjust scaling mode on resolution changes
                        val newScalingType = if (isLandscape) RendererCommon.ScalingType.SCALE_ASPECT_FIT else RendererCommon.ScalingType.SCALE_ASPECT_FILL
                        currentFullscreenScalingType = newScalingType
                        _scalingTypeState.value = newScalingType
                        // The callback can run off the UI thread, so the view update is posted to
                        // the view's own thread. The flows are set directly.
                        renderer.post {
                            renderer.setScalingType(newScalingType)
                        }
                    }
                })
                // The hardware scaler lets the surface render at a reduced buffer size when the
                // view is larger than the frame.
                renderer.setEnableHardwareScaler(true)
                renderer.setScalingType(currentFullscreenScalingType)
            } catch (e: Exception) {
                Log.w(TAG, "Fullscreen renderer already initialized: ${e.message}")
            }
        }
        applyVideoSinks()
    }

    /**
     * Same as the SurfaceView variant, including the automatic fit or fill choice by orientation,
     * without the hardware scaler. A texture renderer takes precedence over the surface one as the
     * fullscreen sink.
     */
    fun initFullscreenTextureView(renderer: VideoTextureViewRenderer) {
        if (fullscreenTextureRenderer != renderer) {
            fullscreenTextureRenderer = renderer
            try {
                renderer.init(eglBase.eglBaseContext, object : RendererCommon.RendererEvents {
                    override fun onFirstFrameRendered() {
                        Log.i(TAG, "First video frame rendered on fullscreen TextureView")
                    }
                    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
                        val effectiveWidth = if (rotation == 90 || rotation == 270) videoHeight else videoWidth
                        val effectiveHeight = if (rotation == 90 || rotation == 270) videoWidth else videoHeight
                        val isLandscape = effectiveWidth > effectiveHeight
                        val aspect = if (effectiveHeight > 0) effectiveWidth.toFloat() / effectiveHeight.toFloat() else if (isLandscape) 16f / 9f else 9f / 16f

                        Log.i(TAG, "Fullscreen TextureView resolution changed: ${videoWidth}x${videoHeight}, rot=$rotation -> effective ${effectiveWidth}x${effectiveHeight}, isLandscape=$isLandscape, ratio=$aspect")
                        _isRemoteLandscape.value = isLandscape
                        _remoteVideoAspectRatio.value = aspect

                        // Dynamically adjust scaling mode on resolution changes
                        val newScalingType = if (isLandscape) RendererCommon.ScalingType.SCALE_ASPECT_FIT else RendererCommon.ScalingType.SCALE_ASPECT_FILL
                        currentFullscreenScalingType = newScalingType
                        _scalingTypeState.value = newScalingType
                        renderer.post {
                            renderer.setScalingType(newScalingType)
                        }
                    }
                })
                renderer.setScalingType(currentFullscreenScalingType)
            } catch (e: Exception) {
                Log.w(TAG, "Fullscreen texture renderer init: ${e.message}")
            }
        }
        applyVideoSinks()
    }

    /**
     * Flips between fill and fit, applies the result to both fullscreen renderers and publishes
     * it. The next resolution change replaces this choice with the automatic one.
     */
    fun toggleFullscreenScalingType(): RendererCommon.ScalingType {
        val nextScalingType = if (currentFullscreenScalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL) {
            RendererCommon.ScalingType.SCALE_ASPECT_FIT
        } else {
            RendererCommon.ScalingType.SCALE_ASPECT_FILL
        }
        currentFullscreenScalingType = nextScalingType
        fullscreenRenderer?.setScalingType(nextScalingType)
        fullscreenTextureRenderer?.setScalingType(nextScalingType)
        _scalingTypeState.value = nextScalingType
        Log.i(TAG, "Toggled fullscreen video scaling type to: $nextScalingType")
        return nextScalingType
    }

    /**
     * Same as the toggle but with a caller-chosen type. The next frame resolution change also
     * overrides it.
     */
    fun setFullscreenScalingType(scalingType: RendererCommon.ScalingType) {
        currentFullscreenScalingType = scalingType
        _scalingTypeState.value = scalingType
        fullscreenRenderer?.setScalingType(scalingType)
        fullscreenTextureRenderer?.setScalingType(scalingType)
        Log.i(TAG, "Set fullscreen video scaling type to: $scalingType")
    }

    /**
     * The PiP surface always fills its view and registers no frame events, so it does not affect
     * orientation or aspect ratio.
     */
    fun initPipSurfaceView(renderer: SurfaceViewRenderer) {
        if (pipRenderer != renderer) {
            pipRenderer = renderer
            try {
                renderer.init(eglBase.eglBaseContext, null)
                renderer.setEnableHardwareScaler(true)
                renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            } catch (e: Exception) {
                Log.w(TAG, "PiP renderer already initialized: ${e.message}")
            }
        }
        applyVideoSinks()
    }

    /**
     * The PiP texture view only logs its frame events. It always uses fill scaling.
     */
    fun initPipTextureView(renderer: VideoTextureViewRenderer) {
        if (pipTextureRenderer != renderer) {
            pipTextureRenderer = renderer
            try {
                renderer.init(eglBase.eglBaseContext, object : RendererCommon.RendererEvents {
                    override fun onFirstFrameRendered() {
                        Log.i(TAG, "First video frame rendered on PiP TextureView")
                    }
                    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
                        Log.i(TAG, "PiP TextureView frame resolution changed: ${videoWidth}x${videoHeight}, rotation=$rotation")
                    }
                })
                renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            } catch (e: Exception) {
                Log.w(TAG, "PiP texture renderer init: ${e.message}")
            }
        }
        applyVideoSinks()
    }

    /**
     * Records which feed goes fullscreen and reroutes both tracks at once.
     */
    fun swapVideoFeeds(localFullscreen: Boolean) {
        Log.i(TAG, "Swapping video feeds: isLocalFullscreen=$localFullscreen")
        isLocalFullscreen = localFullscreen
        applyVideoSinks()
    }

    /**
     * Skips a null track, a null sink or an unusable track. If the local track throws
     * IllegalStateException, its native object is gone: the field is cleared and, when video is
     * active, enableLocalVideo rebuilds the camera pipeline and then calls applyVideoSinks again.
     */
    private fun safeAddSink(track: VideoTrack?, sink: VideoSink?) {
        if (track == null || sink == null) return
        if (!isTrackValid(track)) return
        try {
            track.addSink(sink)
        } catch (e: Exception) {
            Log.w(TAG, "safeAddSink error: ${e.message}")
            if (track == localVideoTrack && e is IllegalStateException) {
                Log.w(TAG, "localVideoTrack native track was disposed, resetting for resurrection")
                localVideoTrack = null
                if (_isVideoActive.value) {
                    scope.launch {
                        enableLocalVideo()
                    }
                }
            }
        }
    }

    /**
     * Skips null or unusable tracks. A sink that was never attached is simply not there, and any
     * exception is only logged.
     */
    private fun safeRemoveSink(track: VideoTrack?, sink: VideoSink?) {
        if (track == null || sink == null) return
        if (!isTrackValid(track)) return
        try {
            track.removeSink(sink)
        } catch (e: Exception) {
            Log.w(TAG, "safeRemoveSink error: ${e.message}")
        }
    }

    /**
     * Picks one sink per slot, preferring texture views, then surface views, then the legacy
     * renderers. It detaches both tracks from both sinks and then attaches them according to
     * isLocalFullscreen. Example: with remote fullscreen, remote goes to the fullscreen sink and
     * local to PiP. After swapVideoFeeds(true), they are reversed.
     */
    internal fun applyVideoSinks() {
        val fullscreenSink: VideoSink? = fullscreenTextureRenderer ?: fullscreenRenderer ?: remoteRenderer
        val pipSink: VideoSink? = pipTextureRenderer ?: pipRenderer ?: localRenderer

        // Nothing can be shown without a sink, so track changes made before any view exists wait
        // until a later init call reapplies.
        if (fullscreenSink == null && pipSink == null) return

        Log.i(TAG, "applyVideoSinks: remoteTrack=${remoteVideoTrack != null}, localTrack=${localVideoTrack != null}, fs=${fullscreenSink != null}, pipSink=${pipSink != null}, isLocalFullscreen=$isLocalFullscreen")

        // Ensure there are no stale or dead sinks attached
        if (fullscreenSink != null) {
            // Detaching both tracks first ensures that after a swap, no sink still receives the
            // feed it showed before.
            safeRemoveSink(localVideoTrack, fullscreenSink)
            safeRemoveSink(remoteVideoTrack, fullscreenSink)
        }
        if (pipSink != null) {
            safeRemoveSink(localVideoTrack, pipSink)
            safeRemoveSink(remoteVideoTrack, pipSink)
        }

        // Neutralize mirror correction on the remote feed
        if (!isLocalFullscreen) {
            // The remote feed is never mirrored. Only the view showing the local camera mirrors,
            // and only while the front camera is in use.
            fullscreenRenderer?.setMirror(false)
            fullscreenTextureRenderer?.setMirror(false)
            remoteRenderer?.setMirror(false)
            // PiP: mirror follows the physical camera via onCameraSwitchDone, but we seed the initial state
            pipTextureRenderer?.setMirror(isFrontFacingCamera)
            pipRenderer?.setMirror(isFrontFacingCamera)

            // The remote feed goes to the fullscreen slot and the local camera to PiP. A missing
            // track or sink makes that call skip.
            safeAddSink(remoteVideoTrack, fullscreenSink)
            safeAddSink(localVideoTrack, pipSink)
        } else {
            // When local is fullscreen, the fullscreen renderers show the local camera and mirror with it,
            // while the PiP shows the unmirrored remote feed.
            fullscreenRenderer?.setMirror(isFrontFacingCamera)
            fullscreenTextureRenderer?.setMirror(isFrontFacingCamera)
            remoteRenderer?.setMirror(isFrontFacingCamera)
            pipTextureRenderer?.setMirror(false)
            pipRenderer?.setMirror(false)

            // This branch reverses the routing, so the local camera is fullscreen and the remote
            // feed is in PiP.
            safeAddSink(localVideoTrack, fullscreenSink)
            safeAddSink(remoteVideoTrack, pipSink)
        }
    }

    /**
     * The view becomes both the legacy local renderer and the PiP renderer. Since pipRenderer
     * ranks above localRenderer, it is used as the PiP sink.
     */
    fun initLocalSurfaceView(renderer: SurfaceViewRenderer) {
        localRenderer = renderer
        initPipSurfaceView(renderer)
    }

    /**
     * The view becomes both the legacy remote renderer and the fullscreen renderer, so it also
     * drives the orientation and aspect-ratio flows.
     */
    fun initRemoteSurfaceView(renderer: SurfaceViewRenderer) {
        remoteRenderer = renderer
        initFullscreenSurfaceView(renderer)
    }

    fun enableLocalVideo() {
        // A live track is reused, its capture started again (disableLocalVideo stopped it; a camera
        // that is capturing ignores the call). Only a missing or disposed track leads to reopening
        // the camera.
        if (isTrackValid(localVideoTrack)) {
            // Capture is 640x480 at 25 frames per second, the same format used when the camera is
            // opened below.
            videoCapturer?.startCapture(640, 480, 25)
            localVideoTrack?.setEnabled(true)
            applyVideoSinks()
            return
        }
        // The track is unusable at this point, so the stale reference is dropped before the camera
        // is rebuilt.
        localVideoTrack = null

        try {
            val cameraEnumerator = Camera2Enumerator(context)
            val deviceNames = cameraEnumerator.deviceNames

            // Prefers the first front-facing camera and otherwise takes the first camera listed.
            // With no cameras at all, it returns without touching any state.
            val actualCameraName = deviceNames.firstOrNull { cameraEnumerator.isFrontFacing(it) }
                ?: deviceNames.firstOrNull()

            if (actualCameraName == null) {
                Log.w(TAG, "No suitable camera found on device for video call")
                return
            }
            // Recorded so that applyVideoSinks mirrors the local preview only for a front camera.
            isFrontFacingCamera = cameraEnumerator.isFrontFacing(actualCameraName)

            // Safe dispose to avoid leaks when reopening
            try {
                videoCapturer?.stopCapture()
                videoCapturer?.dispose()
            } catch (_: Exception) {}
            try { surfaceTextureHelper?.dispose() } catch (_: Exception) {}
            try { videoSource?.dispose() } catch (_: Exception) {}

            // No camera event handler is registered. Camera switches report through switchCamera's
            // handler instead.
            videoCapturer = cameraEnumerator.createCapturer(actualCameraName, null)

            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext)
            // false marks the source as camera video rather than screencast content.
            videoSource = peerConnectionFactory?.createVideoSource(false)
            // The capturer delivers frames through the helper's capture thread into the source's
            // observer, which feeds the track created next.
            videoCapturer?.initialize(surfaceTextureHelper, context, videoSource?.capturerObserver)

            videoCapturer?.startCapture(640, 480, 25)

            val track = peerConnectionFactory?.createVideoTrack("ARDAMSv0", videoSource)
            track?.setEnabled(true)
            localVideoTrack = track
            applyVideoSinks()

            if (track != null) {
                // Reuses the pre-allocated or negotiated video transceiver when there is one,
                // upgrading it to SEND_RECV and attaching the new track without handing over
                // ownership. Otherwise it adds a new SEND_RECV transceiver for the track. Failures
                // are logged and the camera keeps running.
                val videoTransceiverLocal = getVideoTransceiver()
                if (videoTransceiverLocal != null) {
                    videoTransceiverLocal.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
                    try {
                        if (videoTransceiverLocal.getSender()?.track() != track) {
                            videoTransceiverLocal.getSender()?.setTrack(track, false)
                        }
                        videoTransceiverLocal.getSender()?.setStreams(listOf("ARDAMS"))
                    } catch (e: Exception) {
                        Log.w(TAG, "Error attaching local video track to transceiver: ${e.message}")
                    }
                } else {
                    try {
                        peerConnection?.addTransceiver(
                            track,
                            RtpTransceiver.RtpTransceiverInit(
                                RtpTransceiver.RtpTransceiverDirection.SEND_RECV,
                                listOf("ARDAMS")
                            )
                        )
                    } catch (e: Exception) {
                        Log.w(TAG, "Error adding video transceiver: ${e.message}")
                    }
                }
                Log.i(TAG, "Local video track attached with SEND_RECV direction")
                val trackId = track.id()
                val trackState = track.state()
                val senderTrackState = videoTransceiverLocal?.getSender()?.track()?.state()
                val transceiverMid = videoTransceiverLocal?.mid
                val transceiverDirection = videoTransceiverLocal?.direction
                val transceiverCurrentDirection = videoTransceiverLocal?.currentDirection
                Log.i(TAG, "[WebRTC] ANDROID_CAMERA_READY_AFTER_NEGOTIATION: trackId=$trackId, trackState=$trackState, senderTrackState=$senderTrackState, videoTransceiver.mid=$transceiverMid, videoTransceiver.direction=$transceiverDirection, videoTransceiver.currentDirection=$transceiverCurrentDirection")
            }

            // Caps the first encoding of the first sender carrying video at 600,000 bits per
            // second. Senders with no encodings are left unchanged.
            val videoSender: RtpSender? = peerConnection?.senders?.find { sender ->
                sender.track()?.kind() == "video"
            }
            videoSender?.let { sender ->
                try {
                    val parameters = sender.getParameters()
                    if (parameters.encodings.isNotEmpty()) {
                        val encoding = parameters.encodings[0]
                        encoding.maxBitrateBps = 600_000
                        sender.setParameters(parameters)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Error capping video bitrate: ${e.message}")
                }
            }

            // Renegotiates 150 ms after the camera starts. The initiator offers at once if STABLE.
            // The receiver waits a further 5000 ms, about 5.15 s in all, and offers only if still
            // STABLE with no remote video track, meaning the initiator's offer never came.
            scope.launch {
                delay(150)
                val state = peerConnection?.signalingState()
                if (isInitiator) {
                    Log.i(TAG, "Initiator camera active, dispatching video renegotiation offer...")
                    if (state == PeerConnection.SignalingState.STABLE) {
                        createOffer()
                    }
                } else {
                    Log.i(TAG, "Receiver camera active. Waiting for initiator offer...")
                    delay(5000)
                    // A non-STABLE state means a negotiation is running, and a remote track means
                    // video already flows, so in either case no extra offer is made.
                    if (peerConnection?.signalingState() == PeerConnection.SignalingState.STABLE && remoteVideoTrack == null) {
                        Log.i(TAG, "Receiver fallback: No offer received from initiator after 5.0s, upgrading video negotiation to SEND_RECV via offer...")
                        createOffer()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error starting local video capture: ${e.message}", e)
        }
    }

    /**
     * Stops the camera and disables the track without telling the peer. The sender stays attached,
     * so the receiving side gets no new frames instead of a removed track.
     */
    fun disableLocalVideo() {
        try {
            // Capture stops and the track is disabled but kept. A later enableLocalVideo sees a
            // valid track, restarts capture and re-enables it instead of rebuilding it.
            videoCapturer?.stopCapture()
        } catch (e: Exception) {
            Log.w(TAG, "Error stopping video capture: ${e.message}")
        }
        try {
            if (isTrackValid(localVideoTrack)) {
                localVideoTrack?.setEnabled(false)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error disabling local video track: ${e.message}")
        }
        // Cleared even when stopping capture or disabling the track threw.
        _isVideoActive.value = false
    }

    /**
     * Switches between cameras on the existing capturer. On success, only the renderer currently
     * showing the local camera is re-mirrored. With no capturer, it does nothing.
     */
    fun switchCamera() {
        Log.i(TAG, "Switching camera (front <-> rear)...")
        videoCapturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontFacing: Boolean) {
                Log.i(TAG, "Camera switch succeeded! isFrontFacing=$isFrontFacing")
                isFrontFacingCamera = isFrontFacing
                // Re-mirror whichever renderer shows the local camera
                if (!isLocalFullscreen) {
                    pipTextureRenderer?.setMirror(isFrontFacing)
                    pipRenderer?.setMirror(isFrontFacing)
                } else {
                    fullscreenRenderer?.setMirror(isFrontFacing)
                    fullscreenTextureRenderer?.setMirror(isFrontFacing)
                }
            }
            override fun onCameraSwitchError(errorDescription: String?) {
                Log.e(TAG, "Camera switch error: $errorDescription")
            }
        })
    }

    /**
     * Returns whatever the signalling client reports for sending the request.
     */
    fun requestVideoConsent(): Boolean {
        return signalingClient.requestVideo()
    }

    /**
     * Sends the reply first. Accepting marks video active and starts or resumes the camera, while
     * declining only sends the reply.
     */
    fun respondVideoConsent(accept: Boolean) {
        signalingClient.respondVideo(accept)
        if (accept) {
            _isVideoActive.value = true
            enableLocalVideo()
        }
    }

    /**
     * Reactions are sent through the signalling client. In this class, the data channel is only
     * read.
     */
    fun sendReaction(reaction: String) {
        signalingClient.sendReaction(reaction)
    }

    /**
     * Shuts down in order: call flags and the watchdog first, then camera, audio, renderers, the
     * connection, the factory that created it, the EGL context, and finally the device audio mode.
     * An exception at any step skips the remaining steps, but the scope is still cancelled
     * afterwards.
     */
    fun dispose() {
        Log.i(TAG, "Disposing WebRTC Call Manager...")
        try {
            isCallActive = false
            // Bumping the generation invalidates any watchdog that fires before the scope
            // cancellation reaches it.
            callGeneration++
            cancelReceiverWatchdog("call_closed")
            disableLocalVideo()

            // Dispose camera-related resources
            videoCapturer?.dispose()
            surfaceTextureHelper?.dispose()
            localVideoTrack?.dispose()
            videoSource?.dispose()

            // Explicitly dispose audio tracks on call dispose
            localAudioTrack?.setEnabled(false)
            localAudioTrack?.dispose()
            localAudioSource?.dispose()

            // Texture renderers are paused, while surface renderers are released. All four fields
            // are then cleared, so later init calls treat any view as new.
            fullscreenTextureRenderer?.pauseVideo()
            fullscreenTextureRenderer = null
            fullscreenRenderer?.release()
            fullscreenRenderer = null
            pipRenderer?.release()
            pipRenderer = null
            pipTextureRenderer?.pauseVideo()
            pipTextureRenderer = null
            localRenderer?.release()
            remoteRenderer?.release()

            // close ends transports and callbacks before dispose frees the native object. The
            // connection goes before the factory that created it.
            peerConnection?.close()
            peerConnection?.dispose()
            peerConnection = null

            peerConnectionFactory?.dispose()
            peerConnectionFactory = null

            // Release EglContext on call dispose
            eglBase.release()

            // Returns the device to normal audio mode with the speaker off, undoing setupAudio.
            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.isSpeakerphoneOn = false
        } catch (e: Exception) {
            Log.e(TAG, "Error disposing WebRTC call: ${e.message}", e)
        }
        // The collectors and delayed jobs end with the call.
        scope.cancel()
    }

    /**
     * Base SDP observer: success callbacks do nothing and failures are logged with the given tag.
     * Subclasses override only the callbacks they need, and call super on failures to keep the log
     * line.
     */
    open class SdpObserverAdapter(private val tag: String) : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) {
            Log.e(TAG, "[$tag] SdpObserver onCreateFailure: $error")
        }
        override fun onSetFailure(error: String) {
            Log.e(TAG, "[$tag] SdpObserver onSetFailure: $error")
        }
    }
}
