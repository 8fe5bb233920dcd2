package com.dorleto.app.ui.call

import androidx.compose.runtime.Composer
import com.dorleto.app.core.webrtc.WebRtcCallManager

// Holds the call manager and the arguments of the call content and forwards them together with the composer when invoked.
class WebRtcCallContentLambda(
    val manager: WebRtcCallManager,
    val text: String,
    val elapsed: Long,
    val flag0: Boolean,
    val flag1: Boolean,
    val flag2: Boolean,
    val flag3: Boolean,
    val flag4: Boolean,
    val onAction0: () -> Any?,
    val onAction1: () -> Any?,
    val onAction2: () -> Any?,
    val onAction3: () -> Any?,
    val onAction4: () -> Any?,
    val onAction5: () -> Any?,
    val onSelect: (Any?) -> Any?,
    val onAction6: () -> Any?,
    val onAction7: () -> Any?,
    val onAction8: () -> Any?,
    val index: Int,
    val count: Int
) : Function2<Composer, Int, Any?> {
    /**
     * The order must match webRtcCallContent exactly. The five flags and eight no-argument actions
     * share types, so a swap still compiles. onSelect comes after onAction5, and the composer and
     * int go last.
     */
    override operator fun invoke(p1: Composer, p2: Int): Any? =
        webRtcCallContent(
            manager, text, elapsed, flag0, flag1, flag2, flag3, flag4,
            onAction0, onAction1, onAction2, onAction3, onAction4, onAction5, onSelect,
            onAction6, onAction7, onAction8, index, count,
            p1, p2
        )
}
