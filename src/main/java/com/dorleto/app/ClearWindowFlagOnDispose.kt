package com.dorleto.app

import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears FLAG_KEEP_SCREEN_ON from the activity's window on dispose.
 */
class ClearWindowFlagOnDispose(private val activity: MainActivity) : DisposableEffectResult {
            /**
             * Runs when the effect leaves composition, so the screen can sleep again.
             */
            override fun dispose() { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        }
