package com.dorleto.app.core.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import com.dorleto.app.R

/** Rings for an incoming friend call: the phone's ringtone, or the app's own sound when it can't be played. */
object CallRingtoneManager {
    private var player: MediaPlayer? = null

    /** Loops until stopRinging; a second start replaces the first ring. */
    fun startRinging(context: Context) {
        stopRinging()
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val sessionId = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).generateAudioSessionId()
        // create returns null when the source can't be played (no ringtone set, silent phone).
        player = (MediaPlayer.create(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), null, attributes, sessionId)
            ?: MediaPlayer.create(context, R.raw.chat_notification, attributes, sessionId))
            ?.apply {
                isLooping = true
                start()
            }
    }

    fun stopRinging() {
        player?.run {
            stop()
            release()
        }
        player = null
    }
}
