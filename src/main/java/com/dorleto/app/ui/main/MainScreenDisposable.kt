/*
 * Lets a Compose DisposableEffect unregister a lifecycle observer from the same owner it was added
 * to when the effect is disposed.
 */
package com.dorleto.app.ui.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class MainScreenDisposable(private val owner: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
