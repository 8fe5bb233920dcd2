package com.dorleto.app.core.sound

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.util.Log
import com.dorleto.app.R
import com.dorleto.app.core.util.ChatPreferencesHelper

/**
 * Centralized manager for app-wide sound effects.
 * Uses SoundPool for lightweight, low-latency playback of chat chimes.
 */
object AppSoundManager {
    /**
     * Playback is dropped until the chime reports loaded, and 0 in chatChimeSoundId means no
     * sound.
     */
    private const val TAG = "AppSoundManager"

    private var appContext: Context? = null
    private var soundPool: SoundPool? = null
    private var chatChimeSoundId: Int = 0
    private var isLoaded = false
    private var lastPlayTime = 0L

    /**
     * Stores the application context and, on first call, creates the sound pool and loads the chat chime.
     */
    fun init(context: Context) {
        // The context is refreshed on every call, but the pool is built and the chime loaded only
        // once.
        appContext = context.applicationContext
        if (soundPool != null) return

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        soundPool = SoundPool.Builder()
            .setMaxStreams(4)
            .setAudioAttributes(audioAttributes)
            .build()

        // The listener is registered before load() so the completion event cannot be missed.
        soundPool?.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0 && sampleId == chatChimeSoundId) {
                isLoaded = true
                Log.d(TAG, "Chat chime sound loaded successfully")
            }
        }

        try {
            // If loading throws, chatChimeSoundId stays 0 and playChatChime never plays.
            chatChimeSoundId = soundPool?.load(context, R.raw.chat_notification, 1) ?: 0
        } catch (e: Exception) {
            Log.e(TAG, "Error loading chat notification sound: ${e.message}")
        }
    }

    /**
     * Plays the chat notification chime.
     * Skips playback when all chats are muted or the given chat is muted,
     * and applies a small 120ms de-bounce between chimes.
     */
    fun playChatChime(volume: Float = 0.85f, friendId: String? = null) {
        val ctx = appContext
        // Without init() there is no context, so mute settings go unchecked; soundPool is also
        // null then, so nothing plays.
        if (ctx != null) {
            val prefs = ChatPreferencesHelper.getInstance(ctx)
            if (prefs.isMuteAll()) return
            if (friendId != null && prefs.isChatMuted(friendId)) return
        }

        val currentTime = System.currentTimeMillis()
        // Small de-bounce window of 120ms to avoid overlapping chimes
        if (currentTime - lastPlayTime < 120) return
        // The window restarts even when the chime then isn't played. With calls at 1000 and 1100
        // ms, the second is dropped; a call at 1130 ms plays.
        lastPlayTime = currentTime

        soundPool?.let { pool ->
            if (isLoaded && chatChimeSoundId != 0) {
                pool.play(
                    chatChimeSoundId,
                    volume,
                    volume,
                    1, // priority
                    0, // loop flag
                    1.0f // rate
                )
            }
        }
    }
}
