package com.dorleto.app.ui.call

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Marks the peer as friend and followed, closes the consent dialog and shows the message.
internal class FriendRequestResultCollector(
    val context: Context,
    val isFriend: MutableState<Boolean>,
    val hasFollowed: MutableState<Boolean>,
    val showFriendRequestConsentDialog: MutableState<Boolean>
) : FlowCollector<String> {
    /**
     * The emitted string is used only as the toast text. Both flags are set and the dialog is
     * closed before the long toast is shown.
     */
    override suspend fun emit(value: String) {
        setIsFriend(isFriend, true)
        setHasFollowed(hasFollowed, true)
        setShowFriendRequestConsentDialog(showFriendRequestConsentDialog, false)
        Toast.makeText(context, value, Toast.LENGTH_LONG).show()
    }
}
