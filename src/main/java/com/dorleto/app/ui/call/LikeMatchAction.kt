/*
 * Acts as a suspend function that takes a scope. It reads the peer id and match id from the
 * current session, sends a like through the repository, and then toasts the peer's username.
 */
package com.dorleto.app.ui.call

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorleto.app.data.model.MatchSession
import com.dorleto.app.data.repository.MatchingRepository
import kotlinx.coroutines.CoroutineScope

// Likes the current peer of the session and confirms it with a toast.
internal class LikeMatchAction(
    val matchingRepository: MatchingRepository,
    val context: Context,
    val currentSession: MutableState<MatchSession>
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is never used, so the like runs in the caller's coroutine.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        val id = getCurrentSession(currentSession).peer.id
        val matchId = getCurrentSession(currentSession).matchId
        matchingRepository.likeUser(id, matchId)
        // This line is reached only if likeUser returns without throwing, so a failed like shows
        // no toast.
        Toast.makeText(context, "Liked ${getCurrentSession(currentSession).peer.username}!", Toast.LENGTH_SHORT).show()
    }
}
