/*
 * Runs the lifecycle of one-to-one WebRTC calls as a process-wide singleton. init stores the
 * context and repository and starts the signaling collectors. Incoming offers move the state from
 * IDLE to INCOMING, and the call then leaves that state through acceptCall, declineCall, the 45s
 * timeout or a remote reject or end. startOutgoingCall sets OUTGOING, and the state becomes
 * CONNECTED once the WebRTC manager reports a connection. Every path back to IDLE goes through
 * cleanupCall. Until init runs, every public method returns early because appContext is null.
 */
package com.dorleto.app.core.call

import android.content.Context
import android.util.Log
import com.dorleto.app.core.notification.NotificationHelper
import com.dorleto.app.core.webrtc.DirectWebRtcCallManager
import com.dorleto.app.data.model.CallOfferEvent
import com.dorleto.app.data.repository.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * Singleton controller for direct WebRTC voice/video calls with friends.
 * Drives call state, ringing, notifications, the proximity lock and the call duration,
 * and shows a missed call when an incoming call goes unanswered for 45s.
 */
object DirectCallController {
    private const val TAG = "DirectCallController"

    /**
     * Coroutines launched here run on the main thread. SupervisorJob keeps one failing child, such
     * as a single collector, from cancelling the other children.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * This stays null until init runs, and each entry point checks it first.
     */
    private var appContext: Context? = null
    private var chatRepository: ChatRepository? = null
    private var proximityManager: ProximitySensorManager? = null

    /**
     * The values used here are IDLE, INCOMING, OUTGOING and CONNECTED, and the controller accepts
     * a new offer only in IDLE.
     */
    private val _callState = MutableStateFlow(CallState.IDLE)
    val callState = _callState.asStateFlow()

    private val _activeFriendId = MutableStateFlow<String?>(null)
    val activeFriendId = _activeFriendId.asStateFlow()

    private val _activeFriendUsername = MutableStateFlow<String?>(null)
    val activeFriendUsername = _activeFriendUsername.asStateFlow()

    /**
     * Only a case-insensitive "VIDEO" counts as video, and any other string is treated as audio.
     * cleanupCall does not reset this, so it keeps the last call's type.
     */
    private val _activeCallType = MutableStateFlow("AUDIO")
    val activeCallType = _activeCallType.asStateFlow()

    /**
     * Counts whole seconds since the state last became CONNECTED. cleanupCall does not reset it,
     * so after a call it keeps the final count.
     */
    private val _callDurationSeconds = MutableStateFlow(0L)
    val callDurationSeconds = _callDurationSeconds.asStateFlow()

    /**
     * Holds the manager for the current call and is null whenever no call is set up.
     */
    private val _directCallManager = MutableStateFlow<DirectWebRtcCallManager?>(null)
    val directCallManager = _directCallManager.asStateFlow()

    private var signalingJob: Job? = null
    private var durationJob: Job? = null
    private var proximityJob: Job? = null

    // Offer SDP of the incoming call, handed to the WebRTC manager on accept
    private var incomingOfferSdp: Any? = null

    // For unanswered 45s call timeout
    private var unansweredTimeoutJob: Job? = null

    /**
     * Initialize the controller.
     */
    fun init(context: Context, repo: ChatRepository) {
        // The application context is kept so the singleton holds no reference to an Activity.
        appContext = context.applicationContext
        chatRepository = repo
        proximityManager = ProximitySensorManager(context)
        // A recreated activity calls init again: the earlier collectors stop, so an offer is not
        // handled twice (the second handler would reject it as busy).
        signalingJob?.cancel()
        // observeSignaling launches its collectors as children of this job, so cancelling
        // signalingJob stops all four of them.
        signalingJob = scope.launch { observeSignaling(repo) }
    }

    /**
     * Sets up collectors for signaling events and manage durations.
     */
    private fun CoroutineScope.observeSignaling(repo: ChatRepository) {
        // Collect incoming offers
        launch {
            // If the sender is not in the current connections, the username falls back to
            // "Friend".
            repo.callOfferEvents.collectLatest { event ->
                Log.i(TAG, "Received CALL_OFFER from ${event.senderId}, type=${event.callType}")
                // Get friend username from repository's current connections
                val username = repo.connections.value.find { it.friend.id == event.senderId }?.friend?.username ?: "Friend"
                handleIncomingOffer(event, username)
            }
        }

        // Collect call rejects
        launch {
            // A reject only counts when it comes from the active friend. While INCOMING it is
            // shown as a missed call, while OUTGOING it tears the call down, and in any other
            // state it is ignored.
            repo.callRejectEvents.collectLatest { senderId ->
                if (_callState.value == CallState.INCOMING && senderId == _activeFriendId.value) {
                    Log.i(TAG, "Caller $senderId cancelled/rejected incoming call. Showing missed call.")
                    onIncomingCallMissed()
                } else if (_callState.value == CallState.OUTGOING && senderId == _activeFriendId.value) {
                    Log.i(TAG, "Remote rejected outgoing call")
                    cleanupCall()
                }
            }
        }

        // Collect call ends
        launch {
            // An end from the ringing caller is shown as a missed call. In every other state, an
            // end from the active friend tears the call down.
            repo.callEndEvents.collectLatest { senderId ->
                // If caller cancels call while it's ringing (before we answer)
                if (_callState.value == CallState.INCOMING && senderId == _activeFriendId.value) {
                    Log.i(TAG, "Caller $senderId cancelled call before answer. Showing missed call.")
                    onIncomingCallMissed()
                } else if (senderId == _activeFriendId.value) {
                    Log.i(TAG, "Remote $senderId ended call")
                    cleanupCall()
                }
            }
        }

        // Update call duration seconds
        launch {
            // collectLatest restarts this block on each state change. The counter loop is a child
            // of the block, so leaving CONNECTED stops it.
            callState.collectLatest { state ->
                durationJob?.cancel()
                if (state == CallState.CONNECTED) {
                    _callDurationSeconds.value = 0L
                    // The counter starts from zero, so after three ticks of 1000 ms the value is
                    // 3.
                    durationJob = launch {
                        while (isActive) {
                            delay(1000L)
                            _callDurationSeconds.value = _callDurationSeconds.value + 1
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles incoming call offer from friend.
     */
    fun handleIncomingOffer(event: CallOfferEvent, senderUsername: String) {
        val ctx = appContext ?: return
        val repo = chatRepository ?: return

        // For example, while calling A, an offer from B gets a reject sent to B, and the fields
        // for A stay untouched.
        if (_callState.value != CallState.IDLE) {
            Log.w(TAG, "Busy: Already in call state ${_callState.value}. Rejecting offer.")
            repo.sendCallReject(event.senderId)
            return
        }

        // These fields are set before the state, so anything that reacts to INCOMING already finds
        // the caller's id, name, type and offer.
        _activeFriendId.value = event.senderId
        _activeFriendUsername.value = senderUsername
        _activeCallType.value = event.callType
        incomingOfferSdp = event.sdp
        _callState.value = CallState.INCOMING

        // Start ringing and show notification
        CallRingtoneManager.startRinging(ctx)
        NotificationHelper.showIncomingCallNotification(ctx, event.senderId, senderUsername, event.callType)

        // Set up 45-second unanswered timeout
        unansweredTimeoutJob?.cancel()
        // The timer waits 45000 ms and acts only if the call is still ringing. Accepting,
        // declining or ending the call cancels it first.
        unansweredTimeoutJob = scope.launch {
            delay(45000L)
            if (_callState.value == CallState.INCOMING) {
                Log.i(TAG, "Call from ${event.senderId} timed out after 45s without answer.")
                onIncomingCallMissed()
            }
        }
    }

    /**
     * Stops the ringing, swaps the incoming notification for a missed-call notification and sends
     * a reject to the caller. It does this even when the caller has already ended the call.
     */
    private fun onIncomingCallMissed() {
        val ctx = appContext ?: return
        val senderId = _activeFriendId.value ?: return
        val senderUsername = _activeFriendUsername.value ?: "Friend"
        val callType = _activeCallType.value

        unansweredTimeoutJob?.cancel()
        CallRingtoneManager.stopRinging()
        NotificationHelper.dismissIncomingCallNotification(ctx)
        NotificationHelper.showMissedCallNotification(ctx, senderId, senderUsername, callType)

        // Reject the call towards the caller
        chatRepository?.sendCallReject(senderId)
        cleanupCall()
    }

    /**
     * Accepts the incoming call.
     */
    fun acceptCall() {
        val ctx = appContext ?: return
        val repo = chatRepository ?: return
        // Without an active friend, the method returns before stopping the ringtone or the
        // notification.
        val friendId = _activeFriendId.value ?: return

        Log.i(TAG, "Accepting incoming direct call from $friendId")

        unansweredTimeoutJob?.cancel()

        CallRingtoneManager.stopRinging()
        NotificationHelper.dismissIncomingCallNotification(ctx)

        // The state becomes CONNECTED before the manager exists, so the duration counter starts at
        // acceptance, not when media connects.
        _callState.value = CallState.CONNECTED

        val isVideo = _activeCallType.value.equals("VIDEO", ignoreCase = true)
        // The manager answers the stored offer as the non-initiator. Its onCallEnded callback goes
        // to cleanupCall, which disposes the manager.
        val webRtcManager = DirectWebRtcCallManager(
            context = ctx,
            chatRepository = repo,
            friendId = friendId,
            isInitiator = false,
            isVideoCall = isVideo,
            incomingOfferSdp = incomingOfferSdp,
            onCallEnded = { cleanupCall() }
        )

        _directCallManager.value = webRtcManager
        // An accepted call sets up proximity at once, while an outgoing call waits for
        // callConnected.
        setupProximityForCall(webRtcManager, isVideo)
    }

    /**
     * Declines the incoming call.
     */
    fun declineCall() {
        val ctx = appContext ?: return
        // The friend id may be null here. The call is still cleaned up, but no reject is sent.
        val friendId = _activeFriendId.value

        Log.i(TAG, "Declining incoming direct call from $friendId")

        unansweredTimeoutJob?.cancel()

        CallRingtoneManager.stopRinging()
        NotificationHelper.dismissIncomingCallNotification(ctx)

        if (friendId != null) {
            chatRepository?.sendCallReject(friendId)
        }

        cleanupCall()
    }

    /**
     * Ends current call.
     */
    fun endCall() {
        val ctx = appContext ?: return
        val friendId = _activeFriendId.value

        Log.i(TAG, "Ending direct call with $friendId")

        unansweredTimeoutJob?.cancel()
        // The counter is stopped at once. Setting the state to IDLE in cleanupCall would also stop
        // it through the collector.
        durationJob?.cancel()
        CallRingtoneManager.stopRinging()
        NotificationHelper.dismissIncomingCallNotification(ctx)

        if (friendId != null) {
            // The peer receives an end signal in any state, including while ringing or dialing.
            chatRepository?.sendCallEnd(friendId)
        }

        cleanupCall()
    }

    /**
     * Dial outgoing call to a peer.
     */
    fun startOutgoingCall(friendId: String, friendUsername: String, callType: String) {
        val ctx = appContext ?: return
        val repo = chatRepository ?: return

        Log.i(TAG, "Starting outgoing direct call to $friendId ($friendUsername), type=$callType")

        _activeFriendId.value = friendId
        _activeFriendUsername.value = friendUsername
        _activeCallType.value = callType
        // The call stays OUTGOING until the manager reports that it is connected.
        _callState.value = CallState.OUTGOING

        val isVideo = callType.equals("VIDEO", ignoreCase = true)
        val webRtcManager = DirectWebRtcCallManager(
            context = ctx,
            chatRepository = repo,
            friendId = friendId,
            isInitiator = true,
            isVideoCall = isVideo,
            incomingOfferSdp = null,
            onCallEnded = { cleanupCall() }
        )

        _directCallManager.value = webRtcManager

        // Subscribe to connect
        scope.launch {
            // This collector is not stored in a field. The OUTGOING check lets only the first true
            // value promote the call, and emissions after cleanup are ignored because the state is
            // then IDLE.
            webRtcManager.callConnected.collectLatest { connected ->
                if (connected && _callState.value == CallState.OUTGOING) {
                    _callState.value = CallState.CONNECTED
                    setupProximityForCall(webRtcManager, isVideo)
                }
            }
        }
    }

    private fun setupProximityForCall(webRtcManager: DirectWebRtcCallManager, isVideo: Boolean) {
        // The previous speaker collector is cancelled, so only the current call's collector
        // controls the proximity lock.
        proximityJob?.cancel()

        // Video calls don't use the proximity lock
        if (isVideo) {
            proximityManager?.release()
            return
        }

        // For voice call, monitor speakerphone state to control proximity lock
        proximityJob = scope.launch {
            // On a connected voice call, turning the speaker on releases the proximity lock and
            // going back to the earpiece acquires it again. In any other state the lock is
            // released.
            webRtcManager.isSpeakerphoneOn.collectLatest { isSpeaker ->
                if (_callState.value == CallState.CONNECTED) {
                    if (isSpeaker) {
                        // Speakerphone ON -> disable proximity wakelock
                        proximityManager?.release()
                    } else {
                        // Speakerphone OFF (Earpiece) -> enable proximity wakelock
                        proximityManager?.acquire()
                    }
                } else {
                    proximityManager?.release()
                }
            }
        }
    }

    /**
     * The proximity job is cancelled before release, so the collector cannot acquire the lock
     * again afterwards. The manager is disposed before the field is cleared, and the call type and
     * duration keep their last values.
     */
    private fun cleanupCall() {
        proximityJob?.cancel()
        proximityManager?.release()

        _directCallManager.value?.dispose()
        _directCallManager.value = null

        incomingOfferSdp = null
        _callState.value = CallState.IDLE
        _activeFriendId.value = null
        _activeFriendUsername.value = null
    }
}
