package com.dorleto.app.ui.call

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Opens the friend request consent dialog whenever a request arrives.
internal class ShowFriendRequestConsentCollector(
    val showFriendRequestConsentDialog: MutableState<Boolean>
) : FlowCollector<String> {
    /**
     * The emitted value is ignored. Every emission, repeats included, sets the dialog flag to
     * true.
     */
    override suspend fun emit(value: String) {
        setShowFriendRequestConsentDialog(showFriendRequestConsentDialog, true)
    }
}
