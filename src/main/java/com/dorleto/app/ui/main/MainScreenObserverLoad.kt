/*
 * Refreshes the main screen's chat and matching data in one sequential pass.
 */
package com.dorleto.app.ui.main

import com.dorleto.app.data.repository.ChatRepository
import com.dorleto.app.data.repository.MatchingRepository

internal suspend fun mainScreenObserverLoad(chatRepository: ChatRepository, matchingRepository: MatchingRepository) {
    // Each call finishes before the next starts, so an exception thrown here skips every later
    // load, including matching availability.
    chatRepository.loadConnections()
    chatRepository.loadInvitations()
    chatRepository.fetchUnreadCount()
    chatRepository.loadSuggestions()
    matchingRepository.fetchMatchingAvailability()
}
