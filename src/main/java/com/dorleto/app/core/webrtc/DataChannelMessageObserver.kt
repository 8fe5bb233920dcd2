/*
 * Decodes each text message arriving on a WebRTC data channel as a JSON object and forwards
 * recognised types to the manager's signaling client, so peers can request video, answer a video
 * request or send a reaction over the data channel itself.
 */
package com.dorleto.app.core.webrtc

import org.webrtc.DataChannel

class DataChannelMessageObserver internal constructor(
    private val dataChannel: DataChannel,
    private val manager: WebRtcCallManager
) : DataChannel.Observer {

    override fun onBufferedAmountChange(previousAmount: Long) {}

    override fun onStateChange() {
        android.util.Log.i("WebRtcCallManager", "WebRTC DataChannel state changed: ${dataChannel.state()}")
    }

    override fun onMessage(buffer: DataChannel.Buffer) {
        try {
            // Copies only the bytes between the buffer's position and limit, then decodes them as
            // UTF-8.
            val bytes = ByteArray(buffer.data.remaining())
            buffer.data.get(bytes)
            val rawStr = String(bytes, Charsets.UTF_8)
            android.util.Log.i("WebRtcCallManager", "WebRTC DataChannel received text: $rawStr")

            val json = com.google.gson.JsonParser.parseString(rawStr).asJsonObject
            // A message without a type field ends handling here, and unknown types fall through
            // the when without effect.
            val type = json.get("type")?.asString ?: return
            when (type) {
                "REQUEST_VIDEO" -> {
                    manager.signalingClient.notifyVideoRequested()
                }
                "RESPOND_VIDEO" -> {
                    // A missing payload counts as a declined video request.
                    val accepted = json.get("payload")?.asBoolean ?: false
                    manager.signalingClient.notifyVideoStateChanged(accepted)
                }
                "REACTION" -> {
                    val text = json.get("text")?.asString ?: ""
                    if (text.isNotBlank()) {
                        manager.signalingClient.notifyReaction(text)
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.w("WebRtcCallManager", "Error handling DataChannel message: ${e.message}")
        }
    }
}
