/*
 * Handles one press on the PiP box and decides whether it was a tap or a drag. A tap flips which
 * feed is fullscreen and tells the call manager. A drag moves both offsets, clamped to the given
 * bounds. On release, the box springs horizontally to the nearer side edge; Y stays where it was
 * dropped. lastInteraction is stamped for both taps and drags.
 */
package com.dorleto.app.ui.call

import android.util.Log
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import com.dorleto.app.core.webrtc.WebRtcCallManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handles the drag gesture for the Picture-in-Picture (PiP) view.
 * This includes single taps (swap feeds), and drag movements (update PiP position and snap on release).
 */
suspend fun AwaitPointerEventScope.handlePipDragGesture(
    callManager: WebRtcCallManager,
    minX: Float,
    maxX: Float,
    minY: Float,
    maxY: Float,
    coroutineScope: CoroutineScope,
    lastInteraction: MutableLongState,
    isLocalFullscreen: MutableState<Boolean>,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState
) {
    val down = awaitFirstDown(requireUnconsumed = true)
    
    var dragDelta = Offset.Zero
    // overSlop is the movement beyond the touch slop, applied once below so the box doesn't trail
    // the finger. The result is null if the pointer lifts, or is consumed elsewhere, before
    // crossing slop, and both cases count as a tap.
    val dragConsumed = awaitTouchSlopOrCancellation(down.id) { change, overSlop ->
        change.consume()
        dragDelta = overSlop
    }

    if (dragConsumed == null) {
        // Tap on PiP: swap roles of local and remote video renderers
        Log.i("StrangerCallScreen", "Single tap detected on PiP - swapping feeds")
        lastInteraction.longValue = System.currentTimeMillis()
        val nextState = !isLocalFullscreen.value
        isLocalFullscreen.value = nextState
        callManager.swapVideoFeeds(nextState)
        return
    }

    // Drag started
    lastInteraction.longValue = System.currentTimeMillis()
    offsetX.floatValue = (offsetX.floatValue + dragDelta.x).coerceIn(minX, maxX)
    offsetY.floatValue = (offsetY.floatValue + dragDelta.y).coerceIn(minY, maxY)
    
    var dragPointerId = down.id
    while (true) {
        val event = awaitPointerEvent()
        // Only the pointer that started the drag is followed; the loop ends when it lifts or
        // disappears from the event.
        val dragEvent = event.changes.firstOrNull { it.id == dragPointerId } ?: break
        if (!dragEvent.pressed) break
        
        val dragValue = dragEvent.positionChange()
        dragEvent.consume()
        offsetX.floatValue = (offsetX.floatValue + dragValue.x).coerceIn(minX, maxX)
        offsetY.floatValue = (offsetY.floatValue + dragValue.y).coerceIn(minY, maxY)
    }

    // Drag ended: Calculate snap-to-edge animation target based on current X offset
    val centerX = (minX + maxX) / 2f
    // With minX=0 and maxX=400 the centre is 200, so an offset of 150 snaps to 0 and exactly 200
    // snaps to 400.
    val targetX = if (offsetX.floatValue < centerX) minX else maxX
    
    Log.i("StrangerCallScreen", "PiP drag ended at offsetX=${offsetX.floatValue}, snapping to targetX=$targetX")
    // The animation is launched rather than awaited, so this handler returns without waiting for
    // the spring to settle.
    coroutineScope.launch {
        animatePipToTarget(targetX, offsetX)
    }
}
