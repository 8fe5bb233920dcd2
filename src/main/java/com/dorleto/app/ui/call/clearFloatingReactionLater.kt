/*
 * Clears the shown reaction after 2800 ms, but only if it still shows this reaction.
 */
package com.dorleto.app.ui.call

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearFloatingReactionLater(reaction: String, floatingReaction: MutableState<String?>) {
    delay(2800)
    if (floatingReaction.value == reaction) { floatingReaction.value = null }
}
