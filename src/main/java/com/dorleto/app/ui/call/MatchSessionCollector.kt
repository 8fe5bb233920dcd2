/*
 * Resets the call screen for a newly received match: each emitted MatchSession replaces the
 * session and room id, clears the search flags and any partner notice, and reseeds the like and
 * follow state from the new peer.
 */
package com.dorleto.app.ui.call

import android.util.Log
import androidx.compose.runtime.MutableState
import com.dorleto.app.data.model.MatchSession
import kotlinx.coroutines.flow.FlowCollector

/** Applies an asynchronously received match to the call screen state. */
internal class MatchSessionCollector(
    private val currentSession: MutableState<MatchSession>,
    private val activeRoomId: MutableState<String?>,
    private val isSearchingNext: MutableState<Boolean>,
    private val isNextInFlight: MutableState<Boolean>,
    private val partnerNotice: MutableState<String?>,
    private val likesCount: MutableState<Long>,
    private val hasLiked: MutableState<Boolean>,
    private val hasFollowed: MutableState<Boolean>,
    private val isFriend: MutableState<Boolean>,
) : FlowCollector<MatchSession> {
    override suspend fun emit(newSession: MatchSession) {
        Log.i("StrangerCallScreen", "Async match received: roomId=${newSession.roomId}")
        currentSession.value = newSession
        activeRoomId.value = newSession.roomId
        // Clearing this flag ends the search state, which is what lets SkipReasonCollector react
        // to the next partner-leave reason.
        isSearchingNext.value = false
        isNextInFlight.value = false
        partnerNotice.value = null
        likesCount.value = newSession.peer.likeCount
        hasLiked.value = false
        // A friend counts as already followed, so isFollowed=false with isFriend=true still gives
        // hasFollowed=true.
        hasFollowed.value = newSession.isFollowed || newSession.isFriend
        isFriend.value = newSession.isFriend
    }
}
