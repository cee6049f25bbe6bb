/*
 * Stub segmentation model that yields no results: the constructor is private and nothing in the
 * class calls it, tryLoad returns null, and every detection method returns null.
 */
package com.symerio.scanner.vision

import android.content.Context

import com.symerio.scanner.model.DocumentCorners

import org.opencv.core.Mat

/**
 * CS 模式占位：不加载 TFLite/ORT，各方法均返回空。
 */
class TfliteDocumentSegmentation private constructor() {

    fun close() {
        // no-op
    }

    /**
     * Callers must treat null as "no mask"; no result is ever produced here.
     */
    fun buildMask(source: Mat, isLiveAnalysis: Boolean): Mat? = null

    fun detect(
        source: Mat,
        isLiveAnalysis: Boolean,
        minConfidence: Float = DetectionConfig.MIN_ML_CONFIDENCE,
    ): DocumentCorners? = null

    fun detectWithEdgeBand(
        source: Mat,
        isLiveAnalysis: Boolean,
        minConfidence: Float = DetectionConfig.MIN_ML_CONFIDENCE,
    ): SegmentationDetectResult? = null

    companion object {
        fun tryLoad(
            @Suppress("UNUSED_PARAMETER") context: Context,
            @Suppress("UNUSED_PARAMETER") assetPaths: List<String>
        ): TfliteDocumentSegmentation? = null
    }
}
