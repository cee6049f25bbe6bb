/*
 * Smooths document corners across frames by exponential averaging. The first call stores the input
 * unchanged, and each later call moves every corner a fraction alpha toward the new position.
 * reset drops the history.
 */
package com.symerio.scanner.vision

import com.symerio.scanner.model.DocumentCorners
import com.symerio.scanner.model.Point2D

/**
 * 时序平滑器：对连续帧的文档四角做 EMA 平滑，消除逐帧抖动。
 */
class TemporalSmoother(private val alpha: Float = DetectionConfig.SMOOTHING_ALPHA) {
    private var smoothed: DocumentCorners? = null

    fun reset() {
        smoothed = null
    }

    fun smooth(corners: DocumentCorners): DocumentCorners {
        if (smoothed == null) {
            smoothed = corners
            return smoothed!!
        }
        val prev = smoothed!!
        // With alpha 0.3, a previous x of 100 and a new x of 200 give 130.
        fun lerp(p1: Point2D, p2: Point2D) = Point2D(
            p1.x + alpha * (p2.x - p1.x),
            p1.y + alpha * (p2.y - p1.y)
        )
        // Confidence comes from the newest input and is not averaged.
        val result = DocumentCorners(
            topLeft = lerp(prev.topLeft, corners.topLeft),
            topRight = lerp(prev.topRight, corners.topRight),
            bottomRight = lerp(prev.bottomRight, corners.bottomRight),
            bottomLeft = lerp(prev.bottomLeft, corners.bottomLeft),
            confidence = corners.confidence
        )
        smoothed = result
        return result
    }
}
