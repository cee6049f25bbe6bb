/*
 * Per-frame thresholds passed into QualityResult. The analyzer reads minAutoConfidence,
 * minSharpness, maxAngleDeviation and relativeSharpnessFactor, and the last three default to
 * CaptureQualityConfig values.
 */
package com.symerio.scanner.vision

data class CaptureQualityTuning(
    val exposure: String,
    val shadow: String,
    val minAutoConfidence: Float,
    val minSharpness: Double = CaptureQualityConfig.MIN_SHARPNESS,
    val previewBlurSharpness: Double = CaptureQualityConfig.PREVIEW_BLUR_SHARPNESS,
    val maxAngleDeviation: Double = CaptureQualityConfig.MAX_ANGLE_DEVIATION,
    val relativeSharpnessFactor: Double = CaptureQualityConfig.RELATIVE_SHARPNESS_FACTOR,
    val minOverallBrightness: Double,
    val minAverageBrightness: Double,
    val maxOverexposedVariance: Double,
    val minBrightnessRatio: Double,
)
