package com.symerio.scanner.vision

import com.symerio.scanner.model.DocumentScene

object EnhancementConfig {
    const val MAX_PROCESS_LONG_EDGE: Int = 2048
    const val MAX_PERSPECTIVE_OUTPUT_DIM: Int = 2048
    const val MIN_PERSPECTIVE_OUTPUT_DIM: Int = 100
    const val CLAHE_CLIP_LIMIT: Double = 2.5
    const val CLAHE_TILE_SIZE: Double = 8.0
    /**
     * Intensities are on the 0..255 scale.
     */
    const val BACKGROUND_PAPER_WHITE: Double = 246.0
    const val MIN_MASK_COVERAGE: Double = 0.02
    const val MIN_TEXT_MASK_COVERAGE: Double = 0.003

    // Scene thresholds
    const val SCENE_COLOR_UNIFORMITY_WHITEBOARD: Double = 40.0

    // Scene classification — brightness
    const val SCENE_BRIGHTNESS_WHITEBOARD: Double = 180.0

    // Scene classification — edge strength
    const val SCENE_EDGE_STRENGTH_BOOK: Double = 50.0

    // Scene classification — text density
    const val SCENE_TEXT_DENSITY_LOW: Double = 0.05
    /**
     * These density levels ascend from LOW to VERY_HIGH; keep that order when tuning.
     */
    const val SCENE_TEXT_DENSITY_MID_LOW: Double = 0.10
    const val SCENE_TEXT_DENSITY_BOOK: Double = 0.25
    const val SCENE_TEXT_DENSITY_HIGH: Double = 0.30
    const val SCENE_TEXT_DENSITY_VERY_HIGH: Double = 0.50

    // Scene classification — extreme aspect ratio
    const val SCENE_EXTREME_ASPECT_LOW: Double = 0.5
    const val SCENE_EXTREME_ASPECT_HIGH: Double = 2.0

    // Scene classification — narrow aspect ratio
    const val SCENE_NARROW_ASPECT_LOW: Double = 0.7
    /**
     * The narrow range 0.7..1.5 lies inside the extreme range 0.5..2.0.
     */
    const val SCENE_NARROW_ASPECT_HIGH: Double = 1.5

    // Scene classification — receipt win threshold
    const val SCENE_RECEIPT_WIN_THRESHOLD: Double = 0.5

    // Scene classification — whiteboard win threshold
    const val SCENE_WHITEBOARD_WIN_THRESHOLD: Double = 0.5

    // Color protect — saturation/chroma thresholds
    const val COLOR_PROTECT_SATURATION_THRESHOLD: Double = 38.0
    const val COLOR_PROTECT_CHROMA_THRESHOLD: Double = 18.0

    // Color protect — minimum mask coverage
    const val MIN_COLOR_PROTECT_COVERAGE: Double = 0.002

    // MagicColor default color parameters
    const val MAGIC_COLOR_WHITE_STRENGTH: Float = 0.82f
    const val MAGIC_COLOR_UNSHARP_SIGMA: Double = 0.9
    const val MAGIC_COLOR_UNSHARP_AMOUNT: Double = 0.45

    // Adaptive binarization
    const val BINARY_ADAPTIVE_C: Double = 8.0
    /**
     * Both bounds are odd, as OpenCV's adaptive threshold needs an odd block size.
     */
    const val BINARY_BLOCK_SIZE_DIVISOR: Int = 40
    const val BINARY_BLOCK_SIZE_MIN: Int = 15
    const val BINARY_BLOCK_SIZE_MAX: Int = 51

    // Fallback sharpening
    const val FALLBACK_UNSHARP_SIGMA: Double = 1.0
    const val FALLBACK_UNSHARP_AMOUNT: Double = 0.35

    // Text sharpening
    const val TEXT_MASK_DILATE_KERNEL: Double = 3.0
    const val TEXT_UNSHARP_SIGMA: Double = 0.85
    const val TEXT_UNSHARP_AMOUNT: Double = 0.30

    // White balance target
    const val LAB_WHITE_TARGET: Double = 252.0

    // Scene classification — document text density ideal
    const val SCENE_DOCUMENT_TEXT_IDEAL: Double = 0.15

    // Scene classification — scoring weights
    const val SCENE_DOCUMENT_TEXT_WEIGHT: Double = 2.0
    const val SCENE_DOCUMENT_BRIGHTNESS_WEIGHT: Double = 100.0
    const val SCENE_BOOK_WIN_THRESHOLD: Double = 0.4

    // Scene classification — feature extraction
    const val SCENE_FEATURE_LONG_EDGE: Double = 320.0
    const val SCENE_COLOR_SAMPLE_LONG_EDGE: Double = 160.0
    const val SCENE_BRIGHTNESS_BOOK_LOW: Double = 140.0
    const val SCENE_BRIGHTNESS_BOOK_MID: Double = 160.0
    const val SCENE_BRIGHTNESS_RECEIPT: Double = 170.0
    const val SCENE_BRIGHTNESS_DOCUMENT_IDEAL: Double = 160.0
    const val SCENE_COLOR_UNIFORMITY_BOOK: Double = 20.0
    const val SCENE_GRAY_DEFAULT_UNIFORMITY: Double = 50.0

    // Shadow removal blending
    const val SHADOW_REMOVAL_BLEND_STRENGTH: Double = 0.75

    // Background — strong whitening threshold
    /**
     * This cut of 218 sits below the paper white of 246.
     */
    const val BACKGROUND_STRONG_WHITEN_BELOW: Double = 218.0
    const val BACKGROUND_WHITEN_EXTRA_STRENGTH: Double = 0.72

    // Dark stroke enhancement — darkening strength
    const val DARK_STROKE_ENHANCE_STRENGTH: Double = 0.22

    // Auto crop — white threshold
    const val AUTO_CROP_WHITE_THRESHOLD: Int = 240

    // Auto crop — safety verification tighter white threshold
    const val AUTO_CROP_SAFETY_WHITE_THRESHOLD: Int = 250

    // Auto crop — minimum content ratio to consider crop valid
    const val AUTO_CROP_MIN_CONTENT_RATIO: Double = 0.30

    // Auto crop — safety minimum area retained (toward 1.0 = more conservative)
    const val AUTO_CROP_MIN_AREA_RETAINED_RATIO: Double = 0.72

    // Auto crop — minimum dimension (width or height) retained
    const val AUTO_CROP_MIN_DIMENSION_RETAINED_RATIO: Double = 0.35

    // Auto crop — minimum content retained
    const val AUTO_CROP_MIN_CONTENT_RETAINED_RATIO: Double = 0.985

    // Auto crop — safety margin expansion ratio
    const val AUTO_CROP_MARGIN_RATIO: Double = 0.02

    /**
     * Per-scene whitening strength.
     * Higher = stronger whitening.
     * Lower = more conservative.
     */
    fun whiteStrength(scene: DocumentScene): Float = when (scene) {
        // This `when` has no else branch, so adding a DocumentScene value fails to compile until
        // it gets a strength here.
        DocumentScene.Document -> WHITE_STRENGTH_DOCUMENT
        DocumentScene.Receipt -> WHITE_STRENGTH_RECEIPT
        DocumentScene.Book -> WHITE_STRENGTH_BOOK
        DocumentScene.Whiteboard -> WHITE_STRENGTH_WHITEBOARD
    }

    /**
     * Strength rises from Book at 0.38 to Whiteboard at 0.85.
     */
    const val WHITE_STRENGTH_DOCUMENT: Float = 0.55f
    const val WHITE_STRENGTH_RECEIPT: Float = 0.72f
    const val WHITE_STRENGTH_BOOK: Float = 0.38f
    const val WHITE_STRENGTH_WHITEBOARD: Float = 0.85f
}
