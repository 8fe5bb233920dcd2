package com.dorleto.app.ui.call

import androidx.compose.runtime.Composer

// Holds the arguments of the call content and forwards them together with the composer when invoked.
class StrangerCallContentLambda(
    val text: String,
    val elapsed: Long,
    val flag0: Boolean,
    val flag1: Boolean,
    val flag2: Boolean,
    val flag3: Boolean,
    val flag4: Boolean,
    val flag5: Boolean,
    val flag6: Boolean,
    val onAction0: () -> Any?,
    val onAction1: () -> Any?,
    val onAction2: () -> Any?,
    val onAction3: () -> Any?,
    val onAction4: () -> Any?,
    val onSelect: (Any?) -> Any?,
    val onAction5: () -> Any?,
    val onAction6: () -> Any?,
    val onAction7: () -> Any?,
    val index: Int,
    val count: Int
) : Function2<Composer, Int, Any?> {
    /**
     * Arguments go by position, and the seven flags and eight no-argument actions share types. A
     * swapped position still compiles but wires the wrong handler. onSelect sits between onAction4
     * and onAction5.
     */
    override operator fun invoke(p1: Composer, p2: Int): Any? =
        strangerCallContent(
            text, elapsed, flag0, flag1, flag2, flag3, flag4, flag5, flag6,
            onAction0, onAction1, onAction2, onAction3, onAction4, onSelect,
            onAction5, onAction6, onAction7, index, count,
            p1, p2
        )
}
