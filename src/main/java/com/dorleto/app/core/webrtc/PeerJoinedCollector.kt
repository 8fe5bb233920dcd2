/*
 * Collects peer-joined events and branches on the manager's initiator flag, either creating an
 * offer directly or launching the receiver's fallback timer in the supplied scope, with its Job
 * kept on the manager so it can be cancelled.
 */
package com.dorleto.app.core.webrtc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Reacts to a peer joining: the initiator sends the first offer, the receiver arms the fallback watchdog. */
internal class PeerJoinedCollector(
    private val manager: WebRtcCallManager,
    private val scope: CoroutineScope
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        if (manager.isInitiator) {
            android.util.Log.i("WebRtcCallManager", "Peer joined room, creating initial offer as initiator...")
            manager.createOffer()
        } else {
            android.util.Log.i("WebRtcCallManager", "[WebRTC] INITIAL_OFFER_WAIT_STARTED receiver waiting for authoritative initial OFFER from initiator (timeout: 3000ms)")
            // Cancelling first and then bumping callGeneration means a timer from an earlier join
            // sees a stale generation and stops, even if its cancellation came too late.
            manager.cancelReceiverWatchdog(reason = "rearming_watchdog")
            manager.callGeneration++
            val scheduledGeneration = manager.callGeneration
            val timerScheduledAt = System.currentTimeMillis()
            manager.receiverWatchdogJob = scope.launch {
                runInitialOfferFallbackTimer(timerScheduledAt, scheduledGeneration, manager)
            }
        }
    }
}
