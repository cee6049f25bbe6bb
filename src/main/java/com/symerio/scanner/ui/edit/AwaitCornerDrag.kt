/*
 * Runs one press, drag and release gesture on a corner handle of the edit canvas. On press it
 * picks the nearest handle through findNearestHandle. Each pointer position then goes through
 * updateHandle, which returns new corners and an optional snap target drawn from the suggested
 * corners. Results are written into shared Compose state that the canvas reads. When the gesture
 * ends for any reason, the temporary handle, touch and snap state is reset, editRevision is bumped
 * and the suggestion is cleared.
 */
package com.symerio.scanner.ui.edit

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.IntSize
import com.symerio.scanner.model.DocumentCorners

internal suspend fun AwaitPointerEventScope.awaitCornerDrag(
    loadedBitmap: ImageBitmap,
    hitRadiusPx: Float,
    snapRadiusPx: Float,
    currentCorners: State<DocumentCorners>,
    currentCanvasSize: State<IntSize>,
    activeHandle: MutableState<Int?>,
    activeTouch: MutableState<Offset?>,
    currentSuggestedCorners: State<DocumentCorners?>,
    cornersState: MutableState<DocumentCorners>,
    activeSnapTarget: MutableState<Offset?>,
    editRevision: MutableIntState,
    suggestion: MutableState<AutoFixSuggestion>,
) {
    // requireUnconsumed = false lets the press start a drag even if another handler already
    // consumed it.
    val down = awaitFirstDown(requireUnconsumed = false)
    // A miss returns before any state is touched, so the corners, revision and suggestion stay as
    // they were.
    val handle = findNearestHandle(
        touch = down.position,
        corners = currentCorners.value,
        canvasSize = currentCanvasSize.value,
        bitmap = loadedBitmap,
        hitRadiusPx = hitRadiusPx,
    ) ?: return
    activeHandle.value = handle
    activeTouch.value = down.position
    val pointerId = down.id
    // Corners build up locally, so each update starts from the previous one within this gesture.
    var workingCorners = currentCorners.value
    // Read once, so snap targets stay fixed for the whole drag.
    val suggestedCorners = currentSuggestedCorners.value
    try {
        // Applying the down position at once moves the handle under the finger before any movement
        // arrives.
        val initialUpdate = updateHandle(
            corners = workingCorners,
            index = handle,
            touch = down.position,
            canvasSize = currentCanvasSize.value,
            bitmap = loadedBitmap,
            suggestedCorners = suggestedCorners,
            snapRadiusPx = snapRadiusPx,
        )
        workingCorners = initialUpdate.corners
        cornersState.value = workingCorners
        activeSnapTarget.value = initialUpdate.snapTarget
        var event = awaitPointerEvent()

        while (true) {
            // The drag ends when the tracked pointer is missing from an event; other pointers
            // never drive this handle.
            val change = event.changes.firstOrNull { it.id == pointerId } ?: break
            if (!change.pressed) break

            // Consuming the change keeps other gesture handlers from reacting to the drag.
            change.consume()
            activeTouch.value = change.position
            val update = updateHandle(
                corners = workingCorners,
                index = handle,
                touch = change.position,
                canvasSize = currentCanvasSize.value,
                bitmap = loadedBitmap,
                suggestedCorners = suggestedCorners,
                snapRadiusPx = snapRadiusPx,
            )
            workingCorners = update.corners
            cornersState.value = workingCorners
            activeSnapTarget.value = update.snapTarget
            event = awaitPointerEvent()
        }
    } finally {
        // This cleanup also runs on cancellation or an exception, so the overlay never stays stuck
        // on a handle.
        activeHandle.value = null
        activeTouch.value = null
        activeSnapTarget.value = null
        // This is bumped once per gesture that hit a handle, even a tap without movement.
        editRevision.intValue = editRevision.intValue + 1
        suggestion.value = AutoFixSuggestion.Cleared
    }
}
