/*
 * Finishes answering a remote offer once it has been applied. The offer SDP and the consent flags
 * decide whether video is accepted. If it is, the video transceiver is set to send and receive,
 * with the local track attached or a new transceiver added; if not, the transceiver is made
 * inactive. The first remote video track found is then bound, video sinks are applied on the
 * manager's scope, and an answer is created, set locally and sent through the signaling client.
 * The transceiver changes come before createAnswer so that the answer carries their directions.
 */
package com.dorleto.app.core.webrtc

import android.util.Log
import kotlinx.coroutines.launch
import org.webrtc.MediaConstraints
import org.webrtc.SessionDescription

/**
 * Runs once a remote offer has been set: adjusts the video transceiver,
 * binds remote video and creates and sends the answer.
 */
internal fun WebRtcCallManager.applyRemoteOfferSetSuccess(sdp: String) {
    // A rejected video section has port 0, so "m=video 9 UDP/TLS/RTP/SAVPF ..." counts as video
    // while "m=video 0 ..." does not.
    val incomingOfferHasVideo = sdp.contains("m=video") && !sdp.contains("m=video 0")
    // Video that is already active locally is enough, even without approval from signaling.
    val mutualVideoConsented = _isVideoActive.value || signalingClient.isVideoConsentApproved.value
    
    if (incomingOfferHasVideo && mutualVideoConsented) {
        _isVideoActive.value = true
        if (!isTrackValid(localVideoTrack)) {
            Log.i("WebRtcCallManager", "[WebRTC] Remote video OFFER received before local camera ready. Starting camera acquisition asynchronously...")
            enableLocalVideo()
        }
    }
    
    // Attach the local track to the video transceiver when video is accepted, otherwise deactivate it
    val videoTransceiver = getVideoTransceiver()
    if (mutualVideoConsented && incomingOfferHasVideo) {
        if (videoTransceiver != null) {
            videoTransceiver.setDirection(org.webrtc.RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
            if (isTrackValid(localVideoTrack)) {
                val track = localVideoTrack
                if (track != null) {
                    try {
                        // The track is swapped only when it differs. With false, the sender does
                        // not take ownership of the track, so the manager still owns it.
                        if (videoTransceiver.sender.track() != track) {
                            videoTransceiver.sender.setTrack(track, false)
                        }
                        videoTransceiver.sender.setStreams(listOf("ARDAMS"))
                    } catch (e: Exception) {
                        Log.w("WebRtcCallManager", "Error setting track on video transceiver in applyRemoteOffer: ${e.message}")
                    }
                }
            }
        } else {
            try {
                // With no video transceiver yet, one is added as SEND_RECV without a track, so the
                // answer can still accept the offered video.
                peerConnection?.addTransceiver(
                    org.webrtc.MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                    org.webrtc.RtpTransceiver.RtpTransceiverInit(
                        org.webrtc.RtpTransceiver.RtpTransceiverDirection.SEND_RECV,
                        listOf("ARDAMS")
                    )
                )
            } catch (e: Exception) {
                Log.w("WebRtcCallManager", "Error adding video transceiver in applyRemoteOffer: ${e.message}")
            }
        }
    } else {
        // Declined or absent video makes the transceiver inactive, so the answer neither sends nor
        // receives video.
        videoTransceiver?.setDirection(org.webrtc.RtpTransceiver.RtpTransceiverDirection.INACTIVE)
    }
    
    // Bind a remote video track from the receivers if none is bound yet
    peerConnection?.receivers?.forEach { receiver ->
        val track = receiver.track()
        // Only the first video receiver is bound, because remoteVideoTrack is non-null after that.
        if (track is org.webrtc.VideoTrack && remoteVideoTrack == null) {
            Log.i("WebRtcCallManager", "Binding remote video track on OFFER: id=${track.id()}")
            remoteVideoTrack = track
            track.setEnabled(true)
            if (mutualVideoConsented) {
                scope.launch {
                    applyVideoSinks()
                }
            }
        }
    }
    
    // This also covers a remote track bound by an earlier call, so sinks are applied again here.
    if (mutualVideoConsented && remoteVideoTrack != null) {
        remoteVideoTrack?.setEnabled(true)
        scope.launch {
            applyVideoSinks()
        }
    }
    
    Log.i("WebRtcCallManager", "[WebRTC] ANDROID_VIDEO_OFFER_RECEIVED: videoConsentState=${mutualVideoConsented}, isVideoActive=${_isVideoActive.value}, localVideoTrackExists=${localVideoTrack != null}, localVideoTrackReadyState=${if (isTrackValid(localVideoTrack)) "live" else "invalid_or_null"}, videoTransceiver.mid=${videoTransceiver?.mid}, videoTransceiver.direction=${videoTransceiver?.direction}, videoTransceiver.currentDirection=${videoTransceiver?.currentDirection}")
    
    // Log answer direction
    val answerMid = videoTransceiver?.mid
    val answerDirection = videoTransceiver?.direction
    val localTrackAttached = videoTransceiver?.sender?.track() != null
    val remoteVideoAccepted = incomingOfferHasVideo && mutualVideoConsented
    
    Log.i("WebRtcCallManager", "[WebRTC] ANDROID_VIDEO_ANSWER_DIRECTION: mid=$answerMid, direction=$answerDirection, localTrackAttached=$localTrackAttached, remoteVideoAccepted=$remoteVideoAccepted")
    
    // The answer is sent only from onSetSuccess, so it goes out only if both creating it and
    // setting it succeed.
    peerConnection?.createAnswer(
        object : WebRtcCallManager.SdpObserverAdapter("createAnswer") {
            override fun onCreateSuccess(answerDesc: SessionDescription) {
                Log.i("WebRtcCallManager", "Local answer created. Setting local description...")
                peerConnection?.setLocalDescription(object : WebRtcCallManager.SdpObserverAdapter("setLocalAnswer") {
                    override fun onSetSuccess() {
                        Log.i("WebRtcCallManager", "Local answer set. Dispatching ANSWER to peer...")
                        signalingClient.sendAnswer(answerDesc.description)
                    }
                }, answerDesc)
            }
        }, MediaConstraints()
    )
}
