package com.dorleto.app.ui.call

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.dorleto.app.data.model.MatchSession
import com.dorleto.app.data.repository.MatchingRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Responds to the partner leaving by moving to the next match. All call state and the callbacks
 * are passed straight on to triggerNextMatch.
 */
internal class PartnerLeftCollector(private val context: Context, private val isLeavingDelegate: MutableState<Boolean>,
    private val isSearchingNextDelegate: MutableState<Boolean>, private val coroutineScope: CoroutineScope,
    private val isNextInFlightDelegate: MutableState<Boolean>, private val partnerNoticeDelegate:
    MutableState<String?>, private val activeRoomIdDelegate: MutableState<String?>, private val callDurationSecondsDelegate:
    MutableLongState, private val videoRequestPendingDelegate: MutableState<Boolean>, private val showVideoConsentDialogDelegate:
    MutableState<Boolean>, private val showFriendRequestConsentDialogDelegate: MutableState<Boolean>, private val
    matchingRepository: MatchingRepository, private val onCallEnd: () -> Unit, private val currentSessionDelegate:
    MutableState<MatchSession>, private val likesCountDelegate: MutableState<Long>, private val hasLikedDelegate:
    MutableState<Boolean>, private val hasFollowedDelegate: MutableState<Boolean>, private val isFriendDelegate:
    MutableState<Boolean>) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The signal is ignored while the user is already leaving or already searching for the
        // next match. A partner leaving during either of those therefore starts no second search
        // and shows no toast.
        if (!isLeavingDelegate.value && !isSearchingNextDelegate.value) {
            Toast.makeText(context, "Partner left \u2022 Finding next match...", Toast.LENGTH_SHORT).show()
            // The same notice text is shown in the toast above and handed to triggerNextMatch.
            triggerNextMatch(coroutineScope, isNextInFlightDelegate, isLeavingDelegate, isSearchingNextDelegate,
                partnerNoticeDelegate, activeRoomIdDelegate, callDurationSecondsDelegate, videoRequestPendingDelegate,
                showVideoConsentDialogDelegate, showFriendRequestConsentDialogDelegate, matchingRepository,
                onCallEnd, currentSessionDelegate, likesCountDelegate, hasLikedDelegate, hasFollowedDelegate,
                isFriendDelegate, context, "Partner left \u2022 Finding next match...")
        }
    }
}
