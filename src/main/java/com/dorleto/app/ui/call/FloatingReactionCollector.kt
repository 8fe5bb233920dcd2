/*
 * Shows each emitted reaction in the shared state, then clears it after 2800 ms.
 */
package com.dorleto.app.ui.call

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class FloatingReactionCollector(private val floatingReaction: MutableState<String?>) : FlowCollector<String> {
    override suspend fun emit(reactionText: String) {
        floatingReaction.value = reactionText
        delay(2800)
        // Clears only if no newer reaction replaced this one during the wait.
        if (floatingReaction.value == reactionText) { floatingReaction.value = null }
    }
}
