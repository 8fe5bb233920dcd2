/*
 * After the fallback delay, a chain of guards runs in a fixed order, and an offer is created only
 * when every guard passes; each blocked guard logs its reason and returns. The generation captured
 * when the timer was scheduled ties the timer to one peer-joined event.
 * initialFallbackOfferCreated is set before createOffer, so any later timer stops at the
 * fallback_already_attempted guard.
 */
package com.dorleto.app.core.webrtc

import org.webrtc.PeerConnection

/**
 * Receiver-side watchdog: after 3 seconds, creates a fallback offer unless the call
 * has moved on or an authoritative offer / remote description has already arrived.
 */
internal suspend fun runInitialOfferFallbackTimer(
    timerScheduledAt: Long,
    scheduledGeneration: Long,
    manager: WebRtcCallManager
) {
    kotlinx.coroutines.delay(WebRtcCallManager.INITIAL_OFFER_FALLBACK_TIMEOUT_MS)

    // The logged elapsed time is measured from the scheduling timestamp, so it includes any
    // scheduling delay beyond the nominal timeout.
    val elapsed = System.currentTimeMillis() - timerScheduledAt
    android.util.Log.i("WebRtcCallManager", "[WebRTC] INITIAL_OFFER_FALLBACK_TIMER_FIRED elapsed=${elapsed}ms generation=$scheduledGeneration")

    if (manager.isInitiator) {
        android.util.Log.w("WebRtcCallManager", "[WebRTC] INITIAL_OFFER_FALLBACK_GUARD_BLOCKED reason=not_receiver")
        return
    }

    if (!manager.isCallActive) {
        android.util.Log.w("WebRtcCallManager", "[WebRTC] INITIAL_OFFER_FALLBACK_GUARD_BLOCKED reason=call_closed")
        return
    }

    // The peer connection is read once into pc, so all later checks use the same instance.
    val pc = manager.peerConnection
    if (pc == null || pc.signalingState() == PeerConnection.SignalingState.CLOSED) {
        android.util.Log.w("WebRtcCallManager", "[WebRTC] INITIAL_OFFER_FALLBACK_GUARD_BLOCKED reason=peer_connection_closed")
        return
    }

    // For example, a timer scheduled at generation 4 stops here after a re-join has raised the
    // counter to 5.
    if (scheduledGeneration != manager.callGeneration) {
        android.util.Log.w("WebRtcCallManager", "[WebRTC] INITIAL_OFFER_FALLBACK_GUARD_BLOCKED reason=stale_call_generation scheduled=$scheduledGeneration current=${manager.callGeneration}")
        return
    }

    if (manager.authoritativeOfferReceived) {
        android.util.Log.w("WebRtcCallManager", "[WebRTC] INITIAL_OFFER_FALLBACK_GUARD_BLOCKED reason=authoritative_offer_already_received")
        return
    }

    // Both the manager flag and the connection's own remote description are checked, so either one
    // being set blocks the offer.
    if (manager.isRemoteDescriptionSet || pc.remoteDescription != null) {
        android.util.Log.w("WebRtcCallManager", "[WebRTC] INITIAL_OFFER_FALLBACK_GUARD_BLOCKED reason=remote_description_set")
        return
    }

    if (manager.initialFallbackOfferCreated) {
        android.util.Log.w("WebRtcCallManager", "[WebRTC] INITIAL_OFFER_FALLBACK_GUARD_BLOCKED reason=fallback_already_attempted")
        return
    }

    if (manager.isMakingOffer) {
        android.util.Log.w("WebRtcCallManager", "[WebRTC] INITIAL_OFFER_FALLBACK_GUARD_BLOCKED reason=offer_creation_in_progress")
        return
    }

    // An offer is started only from STABLE; a state such as HAVE_REMOTE_OFFER means negotiation is
    // already under way.
    if (pc.signalingState() != PeerConnection.SignalingState.STABLE) {
        android.util.Log.w("WebRtcCallManager", "[WebRTC] INITIAL_OFFER_FALLBACK_GUARD_BLOCKED reason=invalid_signaling_state state=${pc.signalingState()}")
        return
    }

    android.util.Log.i("WebRtcCallManager", "[WebRTC] INITIAL_OFFER_FALLBACK_GUARD_PASSED initiating fallback offer...")
    manager.initialFallbackOfferCreated = true
    manager.createOffer(true)
}
