/*
 * Collects block confirmations: each emitted message is shown as a short toast, and then
 * handleLeaveCall runs with the scope, leaving flag, repository and end callback given to the
 * constructor.
 */
package com.dorleto.app.ui.call

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorleto.app.data.repository.MatchingRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Shows the message and leaves the call.
internal class BlockConfirmedCollector(
    val context: Context,
    val coroutineScope: CoroutineScope,
    val isLeaving: MutableState<Boolean>,
    val matchingRepository: MatchingRepository,
    val onCallEnd: () -> Unit
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Toast.makeText(context, value, Toast.LENGTH_SHORT).show()
        // The leave step runs only after the toast has been queued, and it runs again for every
        // emitted value.
        handleLeaveCall(coroutineScope, isLeaving, matchingRepository, onCallEnd)
    }
}
