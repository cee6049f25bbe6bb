package com.symerio.scanner.vision

import android.content.Context
import com.symerio.scanner.model.DocumentCorners
import org.opencv.core.Mat

/**
 * Document-corner ONNX detection is **disabled**: this stub never loads a model
 * and never returns corners.
 */
class OrtDocumentQuadDetector private constructor() {
    fun close() {}

    /**
     * minConfidence and isLiveAnalysis are ignored; the result is always null.
     */
    fun detect(
        source: Mat,
        isLiveAnalysis: Boolean,
        minConfidence: Float = DetectionConfig.MIN_ML_CONFIDENCE
    ): DocumentCorners? = null

    companion object {
        /**
         * The constructor is private and this always returns null, so no instance ever exists.
         */
        fun tryLoad(context: Context, assetPaths: List<String>): OrtDocumentQuadDetector? = null
    }
}
