package com.symerio.scanner.vision

/**
 * Per-frame thresholds from AdaptiveCaptureQualityTuning.forImage.
 */
data class CaptureQualityTuning(
    val exposure: String,
    val shadow: String,
    val minAutoConfidence: Float,
    val minSharpness: Double,
    val previewBlurSharpness: Double,
    val maxAngleDeviation: Double,
    val relativeSharpnessFactor: Double,
)
