/*
 * Caches EdgeContrastAnalyzer results, recomputing on every fifth call or when the corners'
 * hashCode differs from the last one. bandWidth is not part of the key, so changing it with the
 * same corners keeps the old value until the next fifth call.
 */
package com.symerio.scanner.vision

import com.symerio.scanner.model.DocumentCorners
import org.opencv.core.Mat

class CachedEdgeContrast {
    private var lastContrast = 1f
    private var lastCornersHash = 0
    private var frameCounter = 0

    fun getContrast(corners: DocumentCorners, frame: Mat, bandWidth: Int = DetectionConfig.PLAUSIBLE_EDGE_BAND_WIDTH_PX): Float {
        frameCounter++
        val hash = corners.hashCode()
        if (frameCounter % 5 == 0 || hash != lastCornersHash) {
            lastContrast = EdgeContrastAnalyzer.analyze(corners, frame, bandWidth)
            lastCornersHash = hash
        }
        return lastContrast
    }

    /**
     * Resets to a contrast of 1 and restarts the five-call cycle.
     */
    fun reset() {
        lastContrast = 1f
        lastCornersHash = 0
        frameCounter = 0
    }
}
