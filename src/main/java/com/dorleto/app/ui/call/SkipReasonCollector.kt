/*
 * Handles the partner leaving the call: each emitted reason shows a toast and passes all call
 * state to triggerNextMatch. That call receives the same text as its notice message. The isLeaving
 * and isSearchingNext flags act as a guard, so reasons that arrive while the user is leaving or
 * while a search is already running are dropped. MatchSessionCollector clears isSearchingNext once
 * a new match is applied, which re-arms this collector.
 */
package com.dorleto.app.ui.call

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.dorleto.app.data.model.MatchSession
import com.dorleto.app.data.repository.MatchingRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Reacts to the partner leaving the call by notifying the user and searching for the next match. */
internal class SkipReasonCollector(
    private val context: Context,
    private val isLeaving: MutableState<Boolean>,
    private val isSearchingNext: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val isNextInFlight: MutableState<Boolean>,
    private val partnerNotice: MutableState<String?>,
    private val activeRoomId: MutableState<String?>,
    private val callDurationSeconds: MutableLongState,
    private val videoRequestPending: MutableState<Boolean>,
    private val showVideoConsentDialog: MutableState<Boolean>,
    private val showFriendRequestConsentDialog: MutableState<Boolean>,
    private val matchingRepository: MatchingRepository,
    private val onCallEnd: () -> Unit,
    private val currentSession: MutableState<MatchSession>,
    private val likesCount: MutableState<Long>,
    private val hasLiked: MutableState<Boolean>,
    private val hasFollowed: MutableState<Boolean>,
    private val isFriend: MutableState<Boolean>,
) : FlowCollector<String> {
    override suspend fun emit(reason: String) {
        // Drops duplicate or late reasons; without this check, two end events for one call would
        // each call triggerNextMatch.
        if (isLeaving.value || isSearchingNext.value) return

        // Only the exact string USER_NEXT gets the skip wording; any other reason, including an
        // empty or unknown one, is shown as a generic end.
        val toast = if (reason == "USER_NEXT") "Partner skipped • Finding next match..." else "Call ended • Finding next match..."
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
        // The toast text is passed as noticeMessage, so the notice matches what the user just saw.
        triggerNextMatch(
            coroutineScope = coroutineScope,
            isNextInFlight = isNextInFlight,
            isLeaving = isLeaving,
            isSearchingNext = isSearchingNext,
            partnerNotice = partnerNotice,
            activeRoomId = activeRoomId,
            callDurationSeconds = callDurationSeconds,
            videoRequestPending = videoRequestPending,
            showVideoConsentDialog = showVideoConsentDialog,
            showFriendRequestConsentDialog = showFriendRequestConsentDialog,
            matchingRepository = matchingRepository,
            onCallEnd = onCallEnd,
            currentSession = currentSession,
            likesCount = likesCount,
            hasLiked = hasLiked,
            hasFollowed = hasFollowed,
            isFriend = isFriend,
            context = context,
            noticeMessage = toast
        )
    }
}
