/*
 * Click handler for one reaction: it stamps the current time into lastInteraction, then sends the
 * bound reaction string.
 */
package com.dorleto.app.ui.call

import androidx.compose.runtime.MutableLongState

class ReactionClickAction(
    private val onSendReaction: (String) -> Unit,
    private val reaction: String,
    private val lastInteraction: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        lastInteraction.longValue = System.currentTimeMillis()
        onSendReaction(reaction)
    }
}
