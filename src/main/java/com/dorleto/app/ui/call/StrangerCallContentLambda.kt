package com.dorleto.app.ui.call

import androidx.compose.runtime.Composable

// Takes the arguments of the call content and forwards them to it.
@Composable
fun StrangerCallContentLambda(
    text: String,
    elapsed: Long,
    flag0: Boolean,
    flag1: Boolean,
    flag2: Boolean,
    flag3: Boolean,
    flag4: Boolean,
    flag5: Boolean,
    flag6: Boolean,
    onAction0: () -> Unit,
    onAction1: () -> Unit,
    onAction2: () -> Unit,
    onAction3: () -> Unit,
    onAction4: () -> Unit,
    onSelect: (String) -> Unit,
    onAction5: () -> Unit,
    onAction6: () -> Unit,
    onAction7: () -> Unit
) {
    /**
     * Arguments go by position, and the seven flags and eight no-argument actions share types. A
     * swapped position still compiles but wires the wrong handler. onSelect sits between onAction4
     * and onAction5.
     */
    strangerCallContent(
        text, elapsed, flag0, flag1, flag2, flag3, flag4, flag5, flag6,
        onAction0, onAction1, onAction2, onAction3, onAction4, onSelect,
        onAction5, onAction6, onAction7
    )
}
