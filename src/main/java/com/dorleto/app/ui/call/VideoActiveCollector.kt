/*
 * Forwards every Boolean from the flow into the produceState value, so the composed state holds
 * the latest emission.
 */
package com.dorleto.app.ui.call

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

internal class VideoActiveCollector(
    private val scope: ProduceStateScope<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        scope.value = value
    }
}
