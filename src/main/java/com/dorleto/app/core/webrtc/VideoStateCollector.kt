/*
 * Applies each accepted or declined video event to the manager's video state flow and turns local
 * video on or off to match. Events equal to the current value are skipped, so local video is not
 * enabled or disabled twice.
 */
package com.dorleto.app.core.webrtc

import kotlinx.coroutines.flow.FlowCollector

internal class VideoStateCollector(
    private val manager: WebRtcCallManager
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        android.util.Log.i("WebRtcCallManager", "Video state changed event: accepted=$value")
        if (manager._isVideoActive.value == value) {
            android.util.Log.d("WebRtcCallManager", "Video state already matches accepted=$value, skipping redundant update")
            return
        }
        manager._isVideoActive.value = value
        if (value) {
            manager.enableLocalVideo()
        } else {
            manager.disableLocalVideo()
        }
    }
}
