package com.dorleto.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

/**
 * Re-syncs the message list whenever the connection state turns to connected.
 */
internal class ConnectionResyncCollector(
    private val viewModel: DirectChatViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False emissions do nothing; every true emission resyncs, even repeated ones.
        if (value) viewModel.resync()
    }
}
