/*
 * Callable that drops the pending media item at idx from the shared list state and then keeps the
 * shared active index inside the list that remains.
 */
package com.dorleto.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class RemovePendingItemAction(private val pendingMediaList: MutableState<List<PendingMediaItem>>, private val idx: Int, private val activePendingIndex: MutableIntState) :
    () -> Unit {
    override fun invoke() {
        val newList = pendingMediaList.value.filterIndexed { i, _ -> i != idx }
        pendingMediaList.value = newList
        // Keep the active index within the shrunken list
        if (activePendingIndex.intValue >= pendingMediaList.value.size)
            // Example: with 3 items and active 2, removing idx 2 leaves size 2 and active 1, and
            // removing the only item leaves active 0.
            activePendingIndex.intValue = maxOf(0, pendingMediaList.value.size - 1)
    }
}
