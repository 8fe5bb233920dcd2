/*
 * Reads one pointer gesture on the picture-in-picture tile as either a tap, which swaps the call's
 * video feeds, or a drag that moves the tile inside the given bounds. Both paths stamp
 * lastInteraction with the current time. On release, a launched coroutine snaps the tile to the
 * nearer horizontal edge, while the vertical position stays where it was dropped.
 */
package com.dorleto.app.ui.call

import android.util.Log
import androidx.compose.animation.core.Spring
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import com.dorleto.app.core.webrtc.DirectWebRtcCallManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun AwaitPointerEventScope.handlePipDrag(
    callManager: DirectWebRtcCallManager,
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
    // Touches already consumed by another handler are ignored.
    val down = awaitFirstDown(requireUnconsumed = true)
    var totalDrag = Offset.Zero
    // Returns null if the pointer lifts or the gesture is cancelled before crossing touch slop,
    // which is treated as a tap.
    val tapOrDrag = awaitTouchSlopOrCancellation(down.id) { change, drag ->
        change.consume()
        totalDrag = drag
    }

    if (tapOrDrag == null) {
        // Evento: Toque simples -> Alternar feeds e resetar timer de interacao da UI
        Log.i("DirectCallScreen", "Single tap detected on PiP - swapping feeds")
        lastInteraction.longValue = System.currentTimeMillis()
        isLocalFullscreen.value = !isLocalFullscreen.value
        callManager.swapVideoFeeds(isLocalFullscreen.value)
        return
    }

    // Evento: Arrastar (Drag Iniciado) -> Resetar timer de interacao da UI
    lastInteraction.longValue = System.currentTimeMillis()
    // Applies the distance that crossed slop so the tile keeps up with the finger, e.g. minX 0,
    // maxX 300, offset 290 and drag 20 give 300.
    offsetX.floatValue = (offsetX.floatValue + totalDrag.x).coerceIn(minX, maxX)
    offsetY.floatValue = (offsetY.floatValue + totalDrag.y).coerceIn(minY, maxY)

    val pointerId = down.id
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.find { it.id == pointerId }
        // A missing or released pointer ends the drag.
        if (change == null || !change.pressed) {
            // Evento: Arrastar Finalizado -> Encaixar na borda
            val midX = (minX + maxX) / 2f
            // With bounds 0 and 300, midX is 150, so a tile released at 149 snaps to 0 and one at
            // 150 snaps to 300.
            val targetX = if (offsetX.floatValue < midX) minX else maxX
            coroutineScope.launch { animateOffsetX(targetX, offsetX, Spring.DampingRatioMediumBouncy) }
            break
        }
        val dragDelta = change.positionChange()
        change.consume()
        offsetX.floatValue = (offsetX.floatValue + dragDelta.x).coerceIn(minX, maxX)
        offsetY.floatValue = (offsetY.floatValue + dragDelta.y).coerceIn(minY, maxY)
    }
}
