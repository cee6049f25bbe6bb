/*
 * Default capture-quality thresholds: CaptureQualityTuning falls back to several of them, and the
 * analyzer reads the ROI, probe-width, history and fusion-weight limits directly.
 */
package com.symerio.scanner.vision

object CaptureQualityConfig {
    const val MIN_AUTO_CONFIDENCE = 0.40f
    const val MIN_SHARPNESS = 28.0
    const val PREVIEW_BLUR_SHARPNESS = 18.0
    const val MAX_ANGLE_DEVIATION = 35.0
    const val MIN_ROI_EDGE_PX = 48
    const val FUSION_WEIGHT_MIN = 0.25f
    const val FUSION_WEIGHT_MAX = 1.50f
    const val SHARPNESS_PROBE_WIDTH = 320
    const val SHARPNESS_HISTORY_SIZE = 30
    const val RELATIVE_SHARPNESS_FACTOR = 1.05
    const val RELATIVE_SHARPNESS_MIN_HISTORY = 4
}
