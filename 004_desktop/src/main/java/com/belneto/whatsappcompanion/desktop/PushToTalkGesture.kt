package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Drives the hold-to-record gesture on a single pointer: press/hold starts
 * recording, releasing stops and sends it, and sliding the pointer more than
 * 60 px upward arms cancellation -- releasing while armed discards
 * the recording instead of sending it. [onCancelArmedChange] lets the caller
 * render a visual "release to cancel" hint while that state is active.
 *
 * If [onStart] returns false (recording never actually started), no further
 * events are awaited and this returns immediately.
 */
internal suspend fun AwaitPointerEventScope.pushToTalkGesture(
    onStart: () -> Boolean,
    onCancelArmedChange: (Boolean) -> Unit,
    onCancel: () -> Unit,
    onStop: () -> Unit,
) {
    // requireUnconsumed = false lets a press that another handler already consumed still start
    // recording.
    val down = awaitFirstDown(requireUnconsumed = false)
    if (!onStart()) return
    var stopped = false
    try {
        while (true) {
            val event = awaitPointerEvent()
            // Only the pointer that began the gesture is tracked. If it drops out of an event, the
            // loop ends and the finally block cancels.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            // Y grows downward, so a positive difference means upward travel. For example, down at
            // y=300 and now at y=230 gives 70 > 60, so cancel is armed.
            val armed = (down.position.y - change.position.y) > 60f
            onCancelArmedChange(armed)
            change.consume()
            if (!change.pressed) {
                if (armed) onCancel() else onStop()
                stopped = true
                break
            }
        }
    } finally {
        // Runs on every exit path, including coroutine cancellation, so the hint never stays
        // visible.
        onCancelArmedChange(false)
        // If the gesture ended without a pointer-up (the pointer vanished or
        // the loop was interrupted), cancel the recording.
        if (!stopped) onCancel()
    }
}
