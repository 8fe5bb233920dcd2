/*
 * Ends the pending video request when the partner's answer arrives, and shows a toast saying
 * whether video was enabled or declined.
 */
package com.dorleto.app.ui.call

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class VideoRequestResultCollector(private val context: Context, private val videoRequestPending: MutableState<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Reset happens for both answers, before the toast.
        videoRequestPending.value = false
        if (value) { Toast.makeText(context, "Video call enabled!", Toast.LENGTH_SHORT).show() } else { Toast.makeText(context, "Partner declined video request", Toast.LENGTH_SHORT).show() }
    }
}
