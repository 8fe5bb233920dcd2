/*
 * Callable that makes the pending item at idx active by writing idx into the shared index, with no
 * range check.
 */
package com.dorleto.app.ui.chat

import androidx.compose.runtime.MutableIntState

internal class SetActivePendingAction(private val idx: Int, private val activePendingIndex: MutableIntState) :
    () -> Unit {
    override fun invoke() {
        activePendingIndex.intValue = idx
    }
}
