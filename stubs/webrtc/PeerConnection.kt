// Stand-in for the WebRTC library's PeerConnection (org.webrtc): no media, no network. It follows the
// signalling states, writes offers and answers as SDP text (one m-line per transceiver with its mid and
// direction), reports one local ICE candidate once a local description is set, and reports CONNECTED once
// both descriptions are set and a remote candidate was added (or the stand-in peer connection in this JVM
// that sent that candidate reached this one). Callbacks run in order on one background thread.
package org.webrtc

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.webrtc.MediaStreamTrack.MediaType
import org.webrtc.RtpTransceiver.RtpTransceiverDirection
import org.webrtc.RtpTransceiver.RtpTransceiverDirection.*

class PeerConnection internal constructor(private val pcObserver: Observer) {
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SdpSemantics { UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    class IceServer internal constructor(val urls: List<String>, val username: String?, val password: String?) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username: String? = null
            private var password: String? = null
            fun setUsername(username: String?) = apply { this.username = username }
            fun setPassword(password: String?) = apply { this.password = password }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            fun builder(uri: String) = Builder(listOf(uri))
            fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>)
        fun onTrack(transceiver: RtpTransceiver)
    }

    // An m-line read back from an SDP text.
    private class Section(val kind: String, val mid: String, val direction: RtpTransceiverDirection, val streams: List<String>)

    // The port of this connection's one candidate names it to the peer connection that adds the candidate.
    private val port = nextPort.getAndIncrement().also { ports[it] = this }
    private val all = mutableListOf<RtpTransceiver>()
    private val channels = mutableListOf<DataChannel>()
    private val peers = mutableSetOf<PeerConnection>()
    @Volatile private var state = SignalingState.STABLE
    private var ice = IceConnectionState.NEW
    private var stableLocal: SessionDescription? = null
    private var stableRemote: SessionDescription? = null
    private var gathered = false
    private var remoteCandidate = false
    private var reachedByPeer = false

    @Volatile var localDescription: SessionDescription? = null
        private set
    @Volatile var remoteDescription: SessionDescription? = null
        private set
    val transceivers: List<RtpTransceiver> @Synchronized get() = all.toList()
    val senders get() = transceivers.map { it.sender }
    val receivers get() = transceivers.map { it.receiver }

    fun signalingState() = state

    // The configuration is ignored and true is always returned, whereas the library applies it and
    // returns false when it rejects it.
    fun setConfiguration(config: RTCConfiguration) = true

    @Synchronized
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        val reused = all.firstOrNull { it.mediaType == typeOf(track.kind()) && it.sender.track() == null }
            ?: return add(typeOf(track.kind()), SEND_RECV, track, streamIds).sender
        reused.sender.setTrack(track, false)
        reused.sender.setStreams(streamIds)
        reused.direction = direction(true, reused.direction.recvs)
        return reused.sender
    }

    @Synchronized
    fun addTransceiver(track: MediaStreamTrack, init: RtpTransceiver.RtpTransceiverInit) = add(typeOf(track.kind()), init.direction, track, init.streamIds)

    @Synchronized
    fun addTransceiver(mediaType: MediaType, init: RtpTransceiver.RtpTransceiverInit) = add(mediaType, init.direction, null, init.streamIds)

    // The Init settings are ignored, so negotiated and id change nothing here, whereas the library
    // creates the channel with them.
    @Synchronized
    fun createDataChannel(label: String, init: DataChannel.Init) =
        DataChannel(label, if (ice == IceConnectionState.CONNECTED) DataChannel.State.OPEN else DataChannel.State.CONNECTING).also { channels += it }

    /** Constraints are not read: the offer carries every transceiver as it stands. */
    @Synchronized
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        for (t in all) if (t.mid == null) t.mid = generateSequence(0) { it + 1 }.map { "$it" }.first { m -> all.none { it.mid == m } }
        val sdp = describe(all.map { Triple(it, it.mid!!, it.direction) })
        post { observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp)) }
    }

    /** Each offered m-line is answered with what both sides' directions allow. */
    @Synchronized
    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        if (state != SignalingState.HAVE_REMOTE_OFFER) return "Called in wrong state: $state".let { post { observer.onCreateFailure(it) } }
        val sdp = describe(parse(remoteDescription!!.description).mapNotNull { s ->
            all.firstOrNull { it.mid == s.mid }?.let { Triple(it, s.mid, direction(it.direction.sends && s.direction.recvs, it.direction.recvs && s.direction.sends)) }
        })
        post { observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp)) }
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = setDescription(observer, sdp, true)

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = setDescription(observer, sdp, false)

    // Only a missing remote description makes this return false; the candidate text is not checked
    // here, while the library returns false for a candidate it cannot parse or apply.
    @Synchronized
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (remoteDescription == null) return false
        remoteCandidate = true
        candidate.sdp.split(" ").getOrNull(5)?.toIntOrNull()?.let { ports[it] }?.let { peers += it }
        checkConnected()
        return true
    }

    @Synchronized
    fun close() {
        state = SignalingState.CLOSED
        ports.remove(port)
    }

    // Only closes here, whereas the library's dispose also releases the connection's senders,
    // receivers and transceivers and frees the native connection, after which it must not be used.
    fun dispose() = close()

    @Synchronized
    private fun setDescription(observer: SdpObserver, desc: SessionDescription, local: Boolean) {
        val own = if (local) SignalingState.HAVE_LOCAL_OFFER else SignalingState.HAVE_REMOTE_OFFER
        val other = if (local) SignalingState.HAVE_REMOTE_OFFER else SignalingState.HAVE_LOCAL_OFFER
        val next = when {
            desc.type == SessionDescription.Type.OFFER && (state == SignalingState.STABLE || state == own) -> own
            desc.type == SessionDescription.Type.ANSWER && state == other -> SignalingState.STABLE
            desc.type == SessionDescription.Type.ROLLBACK && state == own -> SignalingState.STABLE
            else -> return "Called in wrong state: $state".let { post { observer.onSetFailure(it) } }
        }
        val added = mutableListOf<Pair<RtpTransceiver, List<String>>>()
        if (desc.type == SessionDescription.Type.ROLLBACK) {
            if (local) localDescription = stableLocal else remoteDescription = stableRemote
        } else {
            if (local) localDescription = desc else remoteDescription = desc
            for (s in parse(desc.description)) {
                // A remote offer's m-line takes the transceiver with its mid, else an unnegotiated one of its kind, else a new one.
                val t = all.firstOrNull { it.mid == s.mid } ?: if (local) continue
                    else (all.firstOrNull { it.mid == null && it.mediaType == typeOf(s.kind) } ?: add(typeOf(s.kind), RECV_ONLY, null, emptyList())).also { it.mid = s.mid }
                if (desc.type == SessionDescription.Type.ANSWER) t.currentDirection = if (local) s.direction else direction(s.direction.recvs, s.direction.sends)
                if (!local && s.direction.sends && !t.receiving) added += t to s.streams
                if (!local) t.receiving = s.direction.sends
            }
        }
        val changed = next != state
        state = next
        if (next == SignalingState.STABLE) { stableLocal = localDescription; stableRemote = remoteDescription }
        post {
            if (changed) pcObserver.onSignalingChange(next)
            for ((t, streams) in added) {
                pcObserver.onAddTrack(t.receiver, streams.map { MediaStream(it) }.toTypedArray())
                pcObserver.onTrack(t)
            }
            observer.onSetSuccess()
        }
        if (local && !gathered && desc.type != SessionDescription.Type.ROLLBACK) {
            gathered = true
            post {
                pcObserver.onIceGatheringChange(IceGatheringState.GATHERING)
                pcObserver.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 $port typ host"))
            }
        }
        checkConnected()
    }

    @Synchronized
    private fun reach() {
        reachedByPeer = true
        checkConnected()
    }

    private fun checkConnected() {
        if (ice != IceConnectionState.NEW || localDescription == null || remoteDescription == null || !(remoteCandidate || reachedByPeer)) return
        ice = IceConnectionState.CONNECTED
        post {
            pcObserver.onIceConnectionChange(IceConnectionState.CHECKING)
            pcObserver.onIceConnectionChange(IceConnectionState.CONNECTED)
        }
        channels.forEach { it.open() }
        // The peer whose candidate was used learns this connection from the checks, as a real one would.
        peers.forEach { signalingThread.execute(it::reach) }
    }

    private fun add(type: MediaType, direction: RtpTransceiverDirection, track: MediaStreamTrack?, streamIds: List<String>) =
        RtpTransceiver(type, direction, RtpSender(track, streamIds), RtpReceiver(if (type == MediaType.MEDIA_TYPE_AUDIO) AudioTrack("remote-audio") else VideoTrack("remote-video")))
            .also { all += it }

    private fun describe(sections: List<Triple<RtpTransceiver, String, RtpTransceiverDirection>>) =
        (listOf("v=0", "o=- $port 2 IN IP4 127.0.0.1", "s=-", "t=0 0") + sections.flatMap { (t, mid, dir) ->
            val audio = t.mediaType == MediaType.MEDIA_TYPE_AUDIO
            listOfNotNull(
                "m=${if (audio) "audio" else "video"} 9 UDP/TLS/RTP/SAVPF ${if (audio) 111 else 96}", "a=mid:$mid", "a=${dir.sdp}",
                if (dir.sends) t.sender.track()?.let { "a=msid:${t.sender.streams.firstOrNull() ?: "-"} ${it.id()}" } else null
            )
        }).joinToString("\r\n", postfix = "\r\n")

    private fun parse(sdp: String) = sdp.split(Regex("\r?\nm=")).drop(1).map { text ->
        val lines = text.lines()
        Section(
            lines[0].substringBefore(' '),
            lines.firstOrNull { it.startsWith("a=mid:") }?.substringAfter(':') ?: "",
            RtpTransceiverDirection.values().firstOrNull { d -> "a=${d.sdp}" in lines } ?: SEND_RECV,
            lines.filter { it.startsWith("a=msid:") }.map { it.substringAfter(':').substringBefore(' ') }
        )
    }

    private fun post(block: () -> Unit) = signalingThread.execute { if (state != SignalingState.CLOSED) block() }

    private companion object {
        val nextPort = AtomicInteger(50000)
        val ports = ConcurrentHashMap<Int, PeerConnection>()
        fun typeOf(kind: String) = if (kind == "audio") MediaType.MEDIA_TYPE_AUDIO else MediaType.MEDIA_TYPE_VIDEO
        val RtpTransceiverDirection.sends get() = this == SEND_RECV || this == SEND_ONLY
        val RtpTransceiverDirection.recvs get() = this == SEND_RECV || this == RECV_ONLY
        fun direction(sends: Boolean, recvs: Boolean) = when {
            sends && recvs -> SEND_RECV
            sends -> SEND_ONLY
            recvs -> RECV_ONLY
            else -> INACTIVE
        }
    }
}
