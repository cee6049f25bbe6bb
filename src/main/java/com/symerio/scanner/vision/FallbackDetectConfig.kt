/*
 * Holds compile-time constants for fallback detection: area and solidity limits, Canny, blur,
 * dilation and Hough settings, and edge-confidence bounds.
 */
package com.symerio.scanner.vision

object FallbackDetectConfig {
    /**
     * Area ratios span 0.05 to 0.92, and the ideal area ratio of 0.5 lies inside that range.
     */
    const val MIN_AREA_RATIO: Double = 0.05
    const val MAX_AREA_RATIO: Double = 0.92
    const val MIN_SOLIDITY: Double = 0.7

    const val CANNY_SIGMA: Double = 33.0
    /**
     * Each Canny minimum stays below its maximum: low 10 to 100, high 50 to 250.
     */
    const val CANNY_LOW_MIN: Double = 10.0
    const val CANNY_LOW_MAX: Double = 100.0
    const val CANNY_HIGH_MIN: Double = 50.0
    const val CANNY_HIGH_MAX: Double = 250.0
    const val BLUR_KERNEL: Double = 5.0
    const val EDGE_DILATE_KERNEL: Double = 3.0
    const val HOUGH_THRESHOLD_FACTOR: Double = 0.10
    const val HOUGH_THRESHOLD_MIN: Int = 30
    const val HOUGH_THRESHOLD_MAX: Int = 100
    const val HOUGH_MIN_LINE_LEN_FACTOR: Double = 0.15
    const val HOUGH_MAX_GAP_FACTOR: Double = 0.05
    const val HOUGH_MAX_SEGMENTS: Int = 30
    const val HOUGH_MIN_LEN_ACCEPT_FACTOR: Double = 0.6
    const val ROI_MIN_EDGE_PX: Int = 32

    const val EDGE_CONFIDENCE_BASE: Float = 0.25f
    const val EDGE_CONFIDENCE_AREA_SCALE: Float = 0.25f
    /**
     * The 0.25 base lies between this 0.1 minimum and the 0.6 maximum.
     */
    const val EDGE_CONFIDENCE_MIN: Float = 0.1f
    const val EDGE_CONFIDENCE_MAX: Float = 0.6f

    const val SCORE_IDEAL_AREA_RATIO: Double = 0.5
}
