/*
 * Fixed tuning constants for capture: score ratio limits, shift and outside-ROI limits, maximum
 * frame age, search expansion ratio and ring buffer capacity.
 */
package com.symerio.scanner.vision

internal object CaptureAuthorityConfig {
    const val AUTHORITY_CAPTURE_ENABLED = true

    const val MIN_REFINED_SCORE_RATIO = 0.82

    const val LARGE_REFINED_SHIFT = 0.28f
    const val LARGE_SHIFT_MIN_REFINED_SCORE_RATIO = 1.18
    const val MAX_REFINED_OUTSIDE_ROI_RATIO = 0.02

    const val MAX_CAPTURE_FRAME_AGE_MS = 650L
    const val REFINE_SEARCH_EXPANDED_RATIO = 0.18
    const val RING_BUFFER_CAPACITY = 6
}
