package com.dorleto.app.core.util

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Thread-safe tracker for the global background/foreground state of the Android application.
 * Evaluated via a counter of started activities.
 * Exposes the foreground state as a boolean StateFlow.
 */
object AppLifecycleTracker {
    private val _isAppInForeground = MutableStateFlow(false)
    val isAppInForeground: StateFlow<Boolean> = _isAppInForeground.asStateFlow()

    @Volatile
    private var startedActivityCount = 0

    @Synchronized
    fun onActivityStarted() {
        // Setting true on every start is harmless because StateFlow ignores equal values.
        startedActivityCount++
        _isAppInForeground.value = true
        Log.i(TAG, "Activity started. Count=$startedActivityCount -> App in FOREGROUND")
    }

    @Synchronized
    fun onActivityStopped() {
        // The floor of 0 means an unmatched stop cannot push the count negative, which would keep
        // a later stop from reaching 0.
        startedActivityCount = (startedActivityCount - 1).coerceAtLeast(0)
        if (startedActivityCount == 0) {
            _isAppInForeground.value = false
            Log.i(TAG, "Activity stopped. Count=$startedActivityCount -> App in BACKGROUND/EXITED")
        } else {
            Log.i(TAG, "Activity stopped. Count=$startedActivityCount -> App still in FOREGROUND")
        }
    }

    private const val TAG = "AppLifecycleTracker"
}
