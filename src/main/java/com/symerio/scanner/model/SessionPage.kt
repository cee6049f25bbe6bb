/*
 * One session page: its raw capture, an optional processing result and status flags, from which
 * display paths and readiness are derived.
 */
package com.symerio.scanner.model

data class SessionPage(
    val id: String,
    val capture: CapturedScan,
    val processed: ProcessedScan? = null,
    val isProcessing: Boolean = true,
    val failed: Boolean = false
) {
    val previewPath: String?
        get() = processed?.defaultEnhancedImagePath ?: processed?.correctedImagePath

    /**
     * Unlike previewPath, this falls back to the raw capture image when there is no processed
     * result yet.
     */
    val thumbPath: String?
        get() = processed?.defaultEnhancedImagePath
            ?: processed?.correctedImagePath
            ?: capture.imagePath

    val isReady: Boolean
        get() = processed != null && !isProcessing && !failed
}
