/*
 * Runs one stranger call from partner to partner. The composable keeps every piece of call state
 * in remembered MutableStates and passes them by reference to the top-level helpers and collector
 * classes, so a change made anywhere shows on the next recomposition. activeRoomId drives the
 * media chain: the room id is the key for the signalling client, the client is the key for the
 * WebRtcCallManager, and a null room gives no manager and the waiting view. triggerNextMatch and
 * handleLeaveCall are guarded by isNextInFlight and isLeaving, so repeated taps, back presses and
 * socket events can start each of them only once at a time.
 */
package com.dorleto.app.ui.call

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorleto.app.core.auth.TokenManager
import com.dorleto.app.core.webrtc.CallSignalingClient
import com.dorleto.app.core.webrtc.WebRtcCallManager
import com.dorleto.app.data.model.MatchSession
import com.dorleto.app.data.model.MatchState
import com.dorleto.app.data.repository.MatchingRepository
import com.dorleto.app.ui.theme.StrangleCanvas
import com.dorleto.app.ui.theme.StrangleCyan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The quick reactions of a stranger call; each is both the chip's label and what is sent. */
internal val QUICK_REACTIONS = listOf("😂", "❤️", "🔥", "👏", "😮", "👋")

/**
 * Each pair is the id passed on as the report's category and the label shown beside its choice;
 * the first entry is the dialog's preselected category.
 */
private val REPORT_CATEGORIES = listOf(
    "HARASSMENT" to "Harassment or bullying",
    "SEXUAL_CONTENT" to "Nudity or sexual content",
    "HATE_SPEECH" to "Hate speech",
    "SPAM" to "Spam or scam",
    "OTHER" to "Something else",
)

// Setters and a getter of the screen's state, for the collectors and actions of this package.
internal fun setIsFriend(isFriend: MutableState<Boolean>, value: Boolean) { isFriend.value = value }
internal fun setHasFollowed(hasFollowed: MutableState<Boolean>, value: Boolean) { hasFollowed.value = value }
internal fun setShowFriendRequestConsentDialog(show: MutableState<Boolean>, value: Boolean) { show.value = value }
internal fun setSelectedCategory(selectedCategory: MutableState<String>, value: String) { selectedCategory.value = value }
internal fun getCurrentSession(currentSession: MutableState<MatchSession>) = currentSession.value

/**
 * Minutes are not capped at 60 and no hours are added: 125 gives "02:05" and 3725 gives "62:05".
 */
internal fun formatCallDuration(seconds: Long) = "%02d:%02d".format(seconds / 60, seconds % 60)

/** Leaves the match, then ends the call screen; once only, later calls are ignored. */
internal fun handleLeaveCall(coroutineScope: CoroutineScope, isLeaving: MutableState<Boolean>, matchingRepository: MatchingRepository, onCallEnd: () -> Unit) {
    // isLeaving is never set back to false, so after the first call, Leave, back, a refused next
    // and a block all do nothing; triggerNextMatch also refuses to run once it is set.
    if (isLeaving.value) return
    isLeaving.value = true
    // onCallEnd runs only after leaveMatch has returned, inside the given scope.
    coroutineScope.launch {
        matchingRepository.leaveMatch()
        onCallEnd()
    }
}

/**
 * Drops the partner and asks for the next one: the old room's call is released (no active room) and
 * [noticeMessage] shows until a partner is found. A refused request shows its message and leaves.
 */
internal fun triggerNextMatch(
    coroutineScope: CoroutineScope, isNextInFlight: MutableState<Boolean>, isLeaving: MutableState<Boolean>,
    isSearchingNext: MutableState<Boolean>, partnerNotice: MutableState<String?>, activeRoomId: MutableState<String?>,
    callDurationSeconds: MutableLongState, videoRequestPending: MutableState<Boolean>, showVideoConsentDialog: MutableState<Boolean>,
    showFriendRequestConsentDialog: MutableState<Boolean>, matchingRepository: MatchingRepository, onCallEnd: () -> Unit,
    currentSession: MutableState<MatchSession>, likesCount: MutableState<Long>, hasLiked: MutableState<Boolean>,
    hasFollowed: MutableState<Boolean>, isFriend: MutableState<Boolean>, context: Context, noticeMessage: String?,
) {
    // A second Next while one request is pending, or any Next after leaving has begun, is dropped.
    if (isNextInFlight.value || isLeaving.value) return
    // Every flag is set before the coroutine starts, so a second tap in the same frame already
    // sees isNextInFlight. Clearing activeRoomId turns roomId null on the next composition, which
    // drops the client and manager, runs the disposer and shows the waiting view.
    isNextInFlight.value = true
    isSearchingNext.value = true
    partnerNotice.value = noticeMessage
    activeRoomId.value = null
    callDurationSeconds.longValue = 0
    videoRequestPending.value = false
    showVideoConsentDialog.value = false
    setShowFriendRequestConsentDialog(showFriendRequestConsentDialog, false)
    coroutineScope.launch {
        // On failure the toast shows the error's message and isNextInFlight is cleared before
        // leaving; isSearchingNext stays true, so the waiting view stays up until the screen
        // closes.
        val res = matchingRepository.nextMatch(currentSession.value.poolType, currentSession.value.organizationId).getOrElse {
            Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show()
            isNextInFlight.value = false
            return@launch handleLeaveCall(coroutineScope, isLeaving, matchingRepository, onCallEnd)
        }
        // Paired at once: MATCH_FOUND brings the same session later and applies it the same way.
        // Otherwise the search goes on until MATCH_FOUND.
        val next = res.session
        if (res.status == MatchState.VOICE_ACTIVE && next != null) {
            MatchSessionCollector(currentSession, activeRoomId, isSearchingNext, isNextInFlight, partnerNotice, likesCount, hasLiked, hasFollowed, isFriend).emit(next)
        } else {
            // Only the request is finished here; isSearchingNext and the null room are left as
            // they are, so the waiting view stays.
            isNextInFlight.value = false
        }
    }
}

/**
 * A call with a matched stranger: voice first, video once both agree. Next, a partner leaving or
 * skipping, and the matching socket's events move the screen from partner to partner until the user
 * leaves.
 */
@Composable
fun StrangerCallScreen(session: MatchSession, matchingRepository: MatchingRepository, onBack: () -> Unit) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val lifecycleScope = LocalLifecycleOwner.current.lifecycleScope
    // remember has no key, so a different session argument on a later recomposition is ignored;
    // the session changes only through the collectors writing to currentSession.
    val currentSession = remember { mutableStateOf(session) }
    val activeRoomId = remember { mutableStateOf<String?>(session.roomId) }
    val isSearchingNext = remember { mutableStateOf(false) }
    val isNextInFlight = remember { mutableStateOf(false) }
    val isLeaving = remember { mutableStateOf(false) }
    val partnerNotice = remember { mutableStateOf<String?>(null) }
    val likesCount = remember { mutableStateOf(session.peer.likeCount) }
    val hasLiked = remember { mutableStateOf(false) }
    // A peer who is already a friend counts as followed, so the friend request action does nothing
    // for them.
    val hasFollowed = remember { mutableStateOf(session.isFollowed || session.isFriend) }
    val isFriend = remember { mutableStateOf(session.isFriend) }
    val callDurationSeconds = remember { mutableLongStateOf(0L) }
    val videoRequestPending = remember { mutableStateOf(false) }
    val showVideoConsentDialog = remember { mutableStateOf(false) }
    val showFriendRequestConsentDialog = remember { mutableStateOf(false) }
    val showReportDialog = remember { mutableStateOf(false) }
    val floatingReaction = remember { mutableStateOf<String?>(null) }

    // Each room gets its own signalling client and media; CallResourcesDisposer releases them when the
    // room changes (next, partner gone) or the screen goes.
    val roomId = activeRoomId.value
    // A new client is built for each distinct room id; the auth token and callServiceWsUrl are
    // read at that moment, and a null room gives a null client.
    val signalingClient = remember(roomId) {
        roomId?.let { CallSignalingClient(it, TokenManager.getInstance(context).getAuthToken() ?: "", currentSession.value.callServiceWsUrl) }
    }
    // The socket connects once the manager listens: its events keep nothing for late listeners.
    val callManager = remember(signalingClient) { signalingClient?.let { WebRtcCallManager(context, it, currentSession.value.isInitiator).also { _ -> it.connect() } } }
    // Keyed on the manager, so disposal runs both when the room changes and when the screen leaves
    // composition.
    DisposableEffect(callManager) { CallResourcesDisposer(callManager, signalingClient) }

    // produceState keeps its state across key changes and only restarts the producer. Mute,
    // speaker and video therefore keep the previous manager's last values until the new manager's
    // flow emits, and they keep them while the manager is null.
    val isAudioMuted by produceState(false, callManager) { callManager?.isAudioMuted?.collect(AudioMutedCollector(this)) }
    // Resetting to false at the start of each producer is what stops a new room from briefly
    // showing as connected with the old room's value; this also restarts the timer effect.
    val isCallConnected by produceState(false, callManager) { value = false; callManager?.callConnected?.collect(CallConnectedCollector(this)) }
    val isSpeakerphoneOn by produceState(true, callManager) { callManager?.isSpeakerphoneOn?.collect(SpeakerphoneCollector(this)) }
    // Kept as a State rather than a delegate because the State itself is handed to the report call
    // below.
    val isVideoActive = produceState(false, callManager) { callManager?.isVideoActive?.collect(VideoActiveCollector(this)) }

    // Keyed on Unit, so these repository collectors start once for the screen and are cancelled
    // only when it leaves composition; each captures the onBack and context of the first
    // composition.
    LaunchedEffect(Unit) {
        launch { matchingRepository.matchFoundEvents.collect(MatchSessionCollector(currentSession, activeRoomId, isSearchingNext, isNextInFlight, partnerNotice, likesCount, hasLiked, hasFollowed, isFriend)) }
        launch {
            matchingRepository.matchEndedEvents.collect(SkipReasonCollector(context, isLeaving, isSearchingNext, coroutineScope, isNextInFlight, partnerNotice,
                activeRoomId, callDurationSeconds, videoRequestPending, showVideoConsentDialog, showFriendRequestConsentDialog, matchingRepository, onBack,
                currentSession, likesCount, hasLiked, hasFollowed, isFriend))
        }
        launch { matchingRepository.likeReceivedEvents.collect(LikeToastCollector(context, likesCount)) }
        launch { matchingRepository.followReceivedEvents.collect(ShowFriendRequestConsentCollector(showFriendRequestConsentDialog)) }
        launch { matchingRepository.mutualConnectionEvents.collect(FriendRequestResultCollector(context, isFriend, hasFollowed, showFriendRequestConsentDialog)) }
        launch { matchingRepository.partnerConnectionUnstableEvents.collect(PartnerUnstableToastCollector(context)) }
        launch { matchingRepository.blockConfirmedEvents.collect(BlockConfirmedCollector(context, coroutineScope, isLeaving, matchingRepository, onBack)) }
    }
    // Restarted for each signalling client: the previous room's collectors are cancelled, and no
    // events are collected while no room is active.
    LaunchedEffect(signalingClient) {
        val client = signalingClient ?: return@LaunchedEffect
        launch {
            client.peerLeftEvents.collect(PartnerLeftCollector(context, isLeaving, isSearchingNext, coroutineScope, isNextInFlight, partnerNotice,
                activeRoomId, callDurationSeconds, videoRequestPending, showVideoConsentDialog, showFriendRequestConsentDialog, matchingRepository, onBack,
                currentSession, likesCount, hasLiked, hasFollowed, isFriend))
        }
        launch { client.videoRequestedEvents.collect(VideoConsentCollector(showVideoConsentDialog)) }
        launch { client.videoStateChangedEvents.collect(VideoRequestResultCollector(context, videoRequestPending)) }
        launch { client.reactionEvents.collect(FloatingReactionCollector(floatingReaction)) }
    }
    // The call's timer runs while the partner is connected.
    LaunchedEffect(isCallConnected, roomId) {
        // isCallConnected is the value captured when the effect started, so the loop ends only
        // when a change of isCallConnected or roomId cancels it. Within one room a dropped and
        // restored connection resumes counting from the current value, e.g. 42 goes to 43 one
        // second later.
        while (isCallConnected) {
            delay(1000)
            callDurationSeconds.longValue++
        }
    }

    val onLike = {
        if (!hasLiked.value) {
            // Set before the launch, so a second tap cannot send a second like.
            hasLiked.value = true
            coroutineScope.launch(block = LikeMatchAction(matchingRepository, context, currentSession))
        }
    }
    val onFriendRequest = {
        if (!hasFollowed.value) {
            // Set before the request is sent, so repeated taps and the consent dialog's Accept
            // send it once.
            setHasFollowed(hasFollowed, true)
            coroutineScope.launch { sendFriendRequest(matchingRepository, signalingClient, context, currentSession) }
        }
    }
    // Shown here at once, sent to the partner over the server and over the call.
    val onSendReaction = { reaction: String ->
        floatingReaction.value = reaction
        coroutineScope.launch { clearFloatingReactionLater(reaction, floatingReaction) }
        coroutineScope.launch { sendReactionToPartner(matchingRepository, reaction) }
        callManager?.sendReaction(reaction)
        Unit
    }
    // A null notice makes the waiting view show its default text, and onBack is what runs if the
    // refused request ends in leaving.
    val onNext = {
        triggerNextMatch(coroutineScope, isNextInFlight, isLeaving, isSearchingNext, partnerNotice, activeRoomId, callDurationSeconds, videoRequestPending,
            showVideoConsentDialog, showFriendRequestConsentDialog, matchingRepository, onBack, currentSession, likesCount, hasLiked, hasFollowed, isFriend,
            context, null)
    }
    val onLeave = { handleLeaveCall(coroutineScope, isLeaving, matchingRepository, onBack) }
    val onReport = { showReportDialog.value = true }
    BackHandler(onBack = onLeave) // back leaves the match as Leave does

    // One of the three call views is drawn first; the likes counter and the floating reaction come
    // after it, so they are drawn on top.
    Box(Modifier.fillMaxSize().background(StrangleCanvas)) {
        val peer = currentSession.value.peer
        // The manager is null exactly when the room id is null, so this view also shows if the
        // screen opens with a session that has no room.
        if (callManager == null) {
            // Between partners.
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
                CircularProgressIndicator(color = StrangleCyan)
                Text(partnerNotice.value ?: "Finding next match...", color = Color.White)
                TextButton(onClick = onLeave) { Text("Leave", color = Color.White) }
            }
        } else if (isVideoActive.value) {
            // Block sends blockUser and then leaves through onLeave; the camera button only turns
            // off the local video.
            WebRtcCallContentLambda(
                callManager, peer.username, callDurationSeconds.longValue, isAudioMuted, isSpeakerphoneOn, isNextInFlight.value, isFriend.value, hasFollowed.value,
                { callManager.toggleMicrophone() }, { callManager.toggleSpeakerphone() }, { callManager.disableLocalVideo() }, onNext, onLeave, onLike,
                onSendReaction,
                onReport, { coroutineScope.launch { matchingRepository.blockUser(peer.id); onLeave() } }, onFriendRequest
            )
        } else {
            // The voice view shows the connection state, and video is marked pending only when
            // requestVideoConsent returns true.
            StrangerCallContentLambda(
                peer.username, callDurationSeconds.longValue, isCallConnected, isAudioMuted, isSpeakerphoneOn, hasLiked.value, hasFollowed.value, isFriend.value,
                videoRequestPending.value,
                { callManager.toggleMicrophone() }, { callManager.toggleSpeakerphone() }, onLike, onFriendRequest,
                { if (callManager.requestVideoConsent()) videoRequestPending.value = true },
                onSendReaction,
                onReport, onNext, onLeave
            )
        }
        // The counter shows in both call views and while waiting, 112 dp down from the top.
        Text("♥ ${likesCount.value}", color = Color.White, modifier = Modifier.align(Alignment.TopStart).padding(top = 112.dp, start = 16.dp))
        // The reaction stays centred until floatingReaction is set back to null.
        floatingReaction.value?.let { Text(it, fontSize = 72.sp, modifier = Modifier.align(Alignment.Center)) }
    }

    // Read on each composition, so every dialog names the current partner, not the one it was
    // opened for.
    val peerName = currentSession.value.peer.username
    if (showVideoConsentDialog.value) {
        // Either answer closes the dialog; accepting turns this side's camera on too.
        val answer = { accept: Boolean -> showVideoConsentDialog.value = false; callManager?.respondVideoConsent(accept); Unit }
        // Dismissing the dialog by tapping outside it counts as a decline, so
        // respondVideoConsent(false) is still sent.
        AlertDialog(
            onDismissRequest = { answer(false) },
            title = { Text("Turn on video?") },
            text = { Text("$peerName wants to switch to a video call.") },
            confirmButton = { TextButton(onClick = { answer(true) }) { Text("Accept") } },
            dismissButton = { TextButton(onClick = { answer(false) }) { Text("Decline") } },
        )
    }
    if (showFriendRequestConsentDialog.value) {
        // Accepting sends a request back, which makes the two friends.
        AlertDialog(
            onDismissRequest = { setShowFriendRequestConsentDialog(showFriendRequestConsentDialog, false) },
            title = { Text("Friend request") },
            text = { Text("$peerName wants to be friends.") },
            confirmButton = {
                TextButton(onClick = {
                    setShowFriendRequestConsentDialog(showFriendRequestConsentDialog, false)
                    setHasFollowed(hasFollowed, true)
                    coroutineScope.launch { sendFriendRequest(matchingRepository, signalingClient, context, currentSession) }
                }) { Text("Accept") }
            },
            dismissButton = { TextButton(onClick = { setShowFriendRequestConsentDialog(showFriendRequestConsentDialog, false) }) { Text("Not now") } },
        )
    }
    // The dialog closes before the report is sent, so a slow answer cannot leave it open or let it
    // be submitted twice.
    if (showReportDialog.value) {
        ReportUserDialog(peerName, onDismiss = { showReportDialog.value = false }) { category, description, alsoBlock ->
            showReportDialog.value = false
            lifecycleScope.launch { // the block notice may close the screen first; the report still ends with its answer
                // A blank or all-space description is sent as null, and the category is the id
                // from REPORT_CATEGORIES.
                reportVoiceCallIncident(description.takeIf { it.isNotBlank() }, category, matchingRepository, alsoBlock, context, isVideoActive,
                    currentSession, coroutineScope, isLeaving, onBack)
            }
        }
    }
}

/** Category, optional description and whether to block as well. */
@Composable
private fun ReportUserDialog(peerName: String, onDismiss: () -> Unit, onSubmit: (String, String, Boolean) -> Unit) {
    // The state is remembered inside the dialog, which is composed only while it is shown, so each
    // opening starts from the first category, an empty description and block on.
    val selectedCategory = remember { mutableStateOf(REPORT_CATEGORIES.first().first) }
    var description by remember { mutableStateOf("") }
    var alsoBlock by remember { mutableStateOf(true) }
    // Submit is always enabled; the description is passed unchanged and trimming is left to the
    // caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Report $peerName") },
        text = {
            Column {
                // The selected flag is worked out here, and each item gets the shared state to
                // write its own id into.
                REPORT_CATEGORIES.forEach { (id, label) -> ReportUserDialogCategoryItem(selectedCategory.value == id, id, label, selectedCategory) }
                OutlinedTextField(description, { description = it }, label = { Text("What happened? (optional)") })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(alsoBlock, { alsoBlock = it })
                    Text("Also block")
                }
            }
        },
        confirmButton = { TextButton(onClick = { onSubmit(selectedCategory.value, description, alsoBlock) }) { Text("Submit") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
