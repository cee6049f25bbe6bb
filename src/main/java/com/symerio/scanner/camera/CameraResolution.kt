package com.symerio.scanner.camera

import android.content.Context
import android.util.Size
import com.symerio.scanner.vision.AdaptivePreviewPerformance

object CameraResolution {

    /**
     * Preview feed resolution.
     */
    fun previewSize(context: Context): Size = AdaptivePreviewPerformance.get(context).previewSize()

    /**
     * Analysis frame resolution for edge / sharpness detection.
     */
    fun analysisSize(context: Context): Size = AdaptivePreviewPerformance.get(context).analysisSize()

    /**
     * Still-capture resolution.
     */
    fun stillSize(context: Context): Size = Size(2048, 1536)
}
