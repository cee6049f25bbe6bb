/*
 * Holds compile-time tuning constants for edge refinement: one set of Hough and Canny values, one
 * band sample threshold, and three parallel groups (capture, preview, preview heavy) whose fields
 * match one to one. Across those groups every field is largest in capture, then preview heavy,
 * then preview, for example 52, 40 and 28 samples per edge.
 */
package com.symerio.scanner.vision

object EdgeRefineConfig {
    const val CAPTURE_SAMPLES_PER_EDGE: Int = 52
    const val CAPTURE_SEARCH_RADIUS_FACTOR: Double = 0.036
    /**
     * In each group the minimum search radius stays below its maximum (10 to 64 here, 6 to 36 and
     * 8 to 48 below); keep that order when retuning.
     */
    const val CAPTURE_MIN_SEARCH_RADIUS_PX: Double = 10.0
    const val CAPTURE_MAX_SEARCH_RADIUS_PX: Double = 64.0
    const val CAPTURE_MIN_EDGE_POINTS: Int = 8
    const val CAPTURE_MAX_CORNER_SHIFT_RATIO: Double = 0.14

    const val HOUGH_THRESHOLD_FACTOR: Double = 0.12
    /**
     * Minimum 20 stays below maximum 80.
     */
    const val HOUGH_THRESHOLD_MIN: Int = 20
    const val HOUGH_THRESHOLD_MAX: Int = 80
    const val HOUGH_MIN_LINE_LEN_FACTOR: Double = 0.18
    const val HOUGH_MAX_GAP_FACTOR: Double = 0.04
    const val HOUGH_ROI_MARGIN_FACTOR: Double = 0.04
    const val HOUGH_CANNY_LOW_FLOOR: Double = 20.0
    /**
     * The high factor is larger than the low one, so a mean of 100 gives 50 and 180.
     */
    const val HOUGH_CANNY_LOW_MEAN_FACTOR: Double = 0.50
    const val HOUGH_CANNY_HIGH_MEAN_FACTOR: Double = 1.80

    const val EDGE_BAND_SAMPLE_THRESHOLD: Double = 64.0

    const val PREVIEW_SAMPLES_PER_EDGE: Int = 28
    const val PREVIEW_SEARCH_RADIUS_FACTOR: Double = 0.022
    const val PREVIEW_MIN_SEARCH_RADIUS_PX: Double = 6.0
    const val PREVIEW_MAX_SEARCH_RADIUS_PX: Double = 36.0
    const val PREVIEW_MIN_EDGE_POINTS: Int = 6
    const val PREVIEW_MAX_CORNER_SHIFT_RATIO: Double = 0.10
    const val PREVIEW_HEAVY_SAMPLES_PER_EDGE: Int = 40
    const val PREVIEW_HEAVY_SEARCH_RADIUS_FACTOR: Double = 0.028
    const val PREVIEW_HEAVY_MIN_SEARCH_RADIUS_PX: Double = 8.0
    const val PREVIEW_HEAVY_MAX_SEARCH_RADIUS_PX: Double = 48.0
    const val PREVIEW_HEAVY_MIN_EDGE_POINTS: Int = 7
    const val PREVIEW_HEAVY_MAX_CORNER_SHIFT_RATIO: Double = 0.11
}
