package com.dorleto.app.core.call

import android.content.Context
import android.os.PowerManager

/** Turns the screen off while the phone is held to the ear during a voice call. */
class ProximitySensorManager(context: Context) {
    // Not reference-counted: acquire when held and release when not held do nothing.
    private val wakeLock = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
        .newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Strangle:ProximityLock")
        .apply { setReferenceCounted(false) }

    fun acquire() = wakeLock.acquire()

    fun release() = wakeLock.release()
}
