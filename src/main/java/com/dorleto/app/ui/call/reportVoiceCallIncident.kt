/*
 * Files a report against the current peer, blocks them if asked, shows a confirmation toast and
 * then leaves the call through handleLeaveCall. Whether this is a voice or video report depends on
 * isVideoActive, which is read separately for the reason, the attachment and the toast. In voice
 * mode the reason gets a fixed prefix and a text dossier is attached. In video mode the raw
 * description is sent with no attachment.
 */
package com.dorleto.app.ui.call

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorleto.app.data.model.MatchSession
import com.dorleto.app.data.repository.MatchingRepository
import kotlinx.coroutines.CoroutineScope

internal suspend fun reportVoiceCallIncident(description: String?, category: String, matchingRepository: MatchingRepository,
    alsoBlock: Boolean, context: Context, isVideoActive: State<Boolean>, currentSession:
    MutableState<MatchSession>, coroutineScope: CoroutineScope, isLeaving: MutableState<Boolean>, onCallEnd: () ->
    Unit) {
    // Example: in a voice call, the description "rude" gives "reported during the voice call:
    // rude", while a null or blank description leaves only the prefix. In video mode a null
    // description stays null.
    val reportReason = if (!isVideoActive.value) { "reported during the voice call" + if
        (!description.isNullOrBlank()) ": " + description else "" } else description
    // The dossier holds the room id, match id, category and notes, and null notes are written as
    // empty quotes; trimIndent removes the shared leading whitespace.
    val attachmentLogs = if (!isVideoActive.value) { """
                            ================================================================================
                                         STRANGLE TRUST & SAFETY - VOICE CALL INCIDENT DOSSIER
                            ================================================================================
                            PROMPT             : reported during the voice call
                            INCIDENT TYPE      : VOICE CALL (AUDIO-ONLY)
                            SESSION IDENTIFIER : ${currentSession.value.roomId}
                            MATCH ID           : ${currentSession.value.matchId}
                            REPORTED REASON    : $category
                            COMPLAINANT NOTES  : "${description ?: ""}"
                            NOTICE             : [Reported during the voice call] Speech-to-Text file generated without screenshot.
                            ================================================================================
                            """.trimIndent() } else null
    // The fifth argument is always null from this path.
    matchingRepository.reportUser(currentSession.value.peer.id,
        category, reportReason, currentSession.value.matchId,
        null, attachmentLogs)
    // This runs only after reportUser returns; if reporting throws, no block, toast or leave
    // follows.
    if (alsoBlock) { matchingRepository.blockUser(currentSession.value.peer.id) }
    val toastText = if (!isVideoActive.value) { "Reported during the voice call with Speech-to-Text file. Sent to Trust & Safety." } else "Report submitted. Thank you for keeping Strangle safe."
    Toast.makeText(context, toastText, Toast.LENGTH_LONG).show()
    // Every successful path ends the call, whether or not the peer was blocked.
    handleLeaveCall(coroutineScope, isLeaving, matchingRepository, onCallEnd)
}
