/*
 * Turns the processor's corner suggestion for a capture into an AutoFixSuggestion, judged by its
 * shape and by how far it moves the current corners.
 */
package com.symerio.scanner.ui.edit

import com.symerio.scanner.model.CapturedScan
import com.symerio.scanner.vision.ImageUtils
import com.symerio.scanner.vision.ScanProcessor

internal fun suggestAutoFix(scanProcessor: ScanProcessor, capture: CapturedScan): AutoFixSuggestion {
    // A null from the processor means there is nothing to offer.
    val suggestion = scanProcessor.suggestCaptureCorners(capture) ?: return AutoFixSuggestion.Unavailable
    val movement = ImageUtils.maxCornerMovement(capture.corners, suggestion)
    // Large jumps are rejected, medium ones need the user's confirmation, tiny ones mean nothing to fix.
    if (!isUsableEditQuad(suggestion)) return AutoFixSuggestion.Invalid
    if (movement > MAX_CONFIRMABLE_SUGGESTION_SHIFT) return AutoFixSuggestion.Invalid
    if (movement > MAX_VISIBLE_SUGGESTION_SHIFT) return AutoFixSuggestion.NeedsConfirmation(suggestion)
    // A shift exactly equal to MIN_SUGGESTION_SHIFT still counts as aligned.
    if (movement <= MIN_SUGGESTION_SHIFT) return AutoFixSuggestion.AlreadyAligned
    return AutoFixSuggestion.Available(suggestion)
}
