package com.dorleto.app.ui.call

import androidx.compose.runtime.Composable
import com.dorleto.app.core.webrtc.WebRtcCallManager

// Takes the call manager and the arguments of the call content and forwards them to it.
@Composable
fun WebRtcCallContentLambda(
    manager: WebRtcCallManager,
    text: String,
    elapsed: Long,
    flag0: Boolean,
    flag1: Boolean,
    flag2: Boolean,
    flag3: Boolean,
    flag4: Boolean,
    onAction0: () -> Unit,
    onAction1: () -> Unit,
    onAction2: () -> Unit,
    onAction3: () -> Unit,
    onAction4: () -> Unit,
    onAction5: () -> Unit,
    onSelect: (String) -> Unit,
    onAction6: () -> Unit,
    onAction7: () -> Unit,
    onAction8: () -> Unit
) {
    /**
     * The order must match webRtcCallContent exactly. The five flags and nine no-argument actions
     * share types, so a swap still compiles. onSelect comes after onAction5.
     */
    webRtcCallContent(
        manager, text, elapsed, flag0, flag1, flag2, flag3, flag4,
        onAction0, onAction1, onAction2, onAction3, onAction4, onAction5, onSelect,
        onAction6, onAction7, onAction8
    )
}
