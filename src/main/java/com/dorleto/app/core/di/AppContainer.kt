package com.dorleto.app.core.di

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** The app's process-wide objects; WebRtcCallManager reaches the event bus through it. */
class AppContainer private constructor() {
    private val eventBus = AppEventBus()

    fun getEventBus() = eventBus

    companion object {
        val instance = AppContainer()
    }
}

/** Events raised outside the screens: reactions that reached a call over its data channel. */
class AppEventBus {
    private val _reactionEvents = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val reactionEvents: SharedFlow<String> = _reactionEvents.asSharedFlow()

    fun emitReaction(reaction: String) {
        _reactionEvents.tryEmit(reaction)
    }
}
