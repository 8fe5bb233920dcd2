/*
 * Passes the reaction text directly to the repository's sendReaction, with nothing else done here.
 */
package com.dorleto.app.ui.call

import com.dorleto.app.data.repository.MatchingRepository

internal suspend fun sendReactionToPartner(matchingRepository: MatchingRepository, reaction: String) {
    matchingRepository.sendReaction(reaction)
}
