/*
 * Opens the video consent dialog on every signal, ignoring the value the signal carries.
 */
package com.dorleto.app.ui.call

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class VideoConsentCollector(private val showVideoConsentDialog: MutableState<Boolean>) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) { showVideoConsentDialog.value = true }
}
