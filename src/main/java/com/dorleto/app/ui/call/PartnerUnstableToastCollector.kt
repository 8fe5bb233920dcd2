package com.dorleto.app.ui.call

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

// Shows the message part of each emitted pair.
internal class PartnerUnstableToastCollector(
    val context: Context
) : FlowCollector<Pair<Int, String>> {
    /**
     * The Int part of the pair is ignored. Only the string is shown, as a short toast.
     */
    override suspend fun emit(value: Pair<Int, String>) {
        Toast.makeText(context, value.second, Toast.LENGTH_SHORT).show()
    }
}
