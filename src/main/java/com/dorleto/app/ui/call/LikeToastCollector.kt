/*
 * Each emitted message bumps the shared like counter by one and shows the message text in a short
 * toast, so the counter and the toast stay paired.
 */
package com.dorleto.app.ui.call

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Counts a received like and shows its message. */
internal class LikeToastCollector(
    private val context: Context,
    private val likesCount: MutableState<Long>,
) : FlowCollector<String> {
    override suspend fun emit(msg: String) {
        likesCount.value++
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
