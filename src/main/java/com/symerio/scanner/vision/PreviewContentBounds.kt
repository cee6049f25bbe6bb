package com.symerio.scanner.vision

/** Fit-center mapping of the full camera preview into the view. */
object PreviewContentBounds {
    fun fitCenter(
        viewWidth: Float,
        viewHeight: Float,
        previewWidth: Int,
        previewHeight: Int
    ): ViewportMapper.ImageRect {
        // Non-positive sizes fall back to the whole view rather than dividing by zero.
        if (viewWidth <= 0f || viewHeight <= 0f || previewWidth <= 0 || previewHeight <= 0) {
            return ViewportMapper.ImageRect(0f, 0f, viewWidth, viewHeight)
        }
        // Portrait views show the preview rotated, so width and height swap
        val (contentW, contentH) = if (viewHeight > viewWidth) {
            previewHeight.toFloat() to previewWidth.toFloat()
        } else {
            previewWidth.toFloat() to previewHeight.toFloat()
        }
        // For example, a 1280×720 preview in a 1080×1920 view is fitted as 720×1280 content.
        return ViewportMapper.fitCenterRect(contentW, contentH, viewWidth, viewHeight)
    }
}
