/*
 * Holds one scan's outcome: the original, corrected and enhanced image paths, the detected corners
 * and the enhancement decision, with optional fields null by default and a pages list that nests
 * further results of the same type.
 */
package com.symerio.scanner.plugin

import com.symerio.scanner.model.DocumentCorners
import com.symerio.scanner.model.DocumentScene
import com.symerio.scanner.model.EnhancementMode

/**
 * Status and reason default to a user-selected, rendered enhancement; pages stays empty unless the
 * caller supplies per-page results.
 */
data class ScannerResult(
    val originalImagePath: String,
    val correctedImagePath: String,
    val enhancedImagePath: String,
    val enhancementMode: EnhancementMode,
    val corners: DocumentCorners,
    val enhancementStatus: String = "rendered",
    val enhancementReason: String = "user_selected_mode",
    val qualityReportPath: String? = null,
    val detectedScene: DocumentScene? = null,
    val defaultEnhancementMode: EnhancementMode? = null,
    val defaultEnhancementStatus: String? = null,
    val defaultEnhancementReason: String? = null,
    val pages: List<ScannerResult> = emptyList(),
)
