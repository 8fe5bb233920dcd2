/*
 * Reacts to each partner-left signal by showing a toast and passing the full set of call state to
 * triggerNextMatch, unless the user is already leaving or a search is already running. The
 * collector keeps only references to state held by its creator, so triggerNextMatch works on the
 * same objects the caller observes. Signals are handled one at a time, so a later signal waits
 * until this emit returns.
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

internal class PartnerLeftCollector(private val context: Context, private val isLeaving: MutableState<Boolean>,
    private val isSearchingNext: MutableState<Boolean>, private val coroutineScope: CoroutineScope,
    private val isNextInFlight: MutableState<Boolean>, private val partnerNotice:
    MutableState<String?>, private val activeRoomId: MutableState<String?>, private val callDurationSeconds:
    MutableLongState, private val videoRequestPending: MutableState<Boolean>, private val showVideoConsentDialog:
    MutableState<Boolean>, private val showFriendRequestConsentDialog: MutableState<Boolean>, private val
    matchingRepository: MatchingRepository, private val onCallEnd: () -> Unit, private val currentSession:
    MutableState<MatchSession>, private val likesCount: MutableState<Long>, private val hasLiked:
    MutableState<Boolean>, private val hasFollowed: MutableState<Boolean>, private val isFriend:
    MutableState<Boolean>) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Both flags stop a second next-match run: if the user is leaving or a search is under
        // way, the signal is dropped without a toast.
        if (!isLeaving.value && !isSearchingNext.value) {
            Toast.makeText(context, "Partner left \u2022 Finding next match...", Toast.LENGTH_SHORT).show()
            // The toast text is also passed on as the notice text, so both show the same message.
            triggerNextMatch(coroutineScope, isNextInFlight, isLeaving, isSearchingNext,
                partnerNotice, activeRoomId, callDurationSeconds, videoRequestPending,
                showVideoConsentDialog, showFriendRequestConsentDialog, matchingRepository,
                onCallEnd, currentSession, likesCount, hasLiked, hasFollowed,
                isFriend, context, "Partner left \u2022 Finding next match...")
        }
    }
}
