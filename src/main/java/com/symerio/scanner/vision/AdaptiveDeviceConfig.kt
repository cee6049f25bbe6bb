/*
 * Holds only integer compile-time constants and no logic. Because they are const, callers inline
 * the values, and changing one means recompiling whatever uses it.
 */
package com.symerio.scanner.vision

object AdaptiveDeviceConfig {

    /**
     * Each *_FRAME_SKIP value is no greater than its *_MAX_FRAME_SKIP partner (1≤2, 1≤3, 2≤4).
     */
    const val HIGH_FRAME_SKIP = 1

    const val HIGH_MAX_FRAME_SKIP = 2

    const val LATENCY_WINDOW = 5

    const val LOW_FRAME_SKIP = 2

    const val LOW_MAX_FRAME_SKIP = 4

    /**
     * The low-tier analysis size (640×480) and preview size (960×720) share a 4:3 aspect ratio.
     */
    const val LOW_TIER_ANALYSIS_HEIGHT = 480

    const val LOW_TIER_ANALYSIS_WIDTH = 640

    const val LOW_TIER_PREVIEW_HEIGHT = 720

    const val LOW_TIER_PREVIEW_WIDTH = 960

    const val MID_FRAME_SKIP = 1

    const val MID_MAX_FRAME_SKIP = 3

    const val OVERLAY_FAST_MS = 6

    const val OVERLAY_LATENCY_WINDOW = 8

    const val OVERLAY_SLOW_MS = 12

    const val SCORE_API_S = 1

    const val SCORE_ARM64 = 1

    const val SCORE_CORES_6 = 1

    const val SCORE_CORES_8 = 2

    const val SCORE_MANUAL_SENSOR = 1

    const val SCORE_MEMORY_MB_256 = 1

    const val SCORE_MEMORY_MB_384 = 2

    const val STABLE_FRAMES_REDUCED_SKIP_THRESHOLD = 3

    const val STABLE_FRAMES_WHEN_REDUCED = 2

    const val TIER_HIGH_MIN_SCORE = 6

    const val TIER_MID_MIN_SCORE = 4
}
