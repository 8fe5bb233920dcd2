/*
 * An end signal from the current friend calls the manager's dispose, then onCallEnded; any other
 * sender is ignored.
 */
package com.dorleto.app.core.webrtc

import android.util.Log

class FriendEndedSignalHandler(private val manager: DirectWebRtcCallManager) {
    fun handle(senderId: String) {
        if (senderId == manager.friendId) {
            Log.i("DirectWebRtcCall", "Friend ${manager.friendId} ended direct call")
            manager.dispose()
            manager.onCallEnded()
        }
    }
}
