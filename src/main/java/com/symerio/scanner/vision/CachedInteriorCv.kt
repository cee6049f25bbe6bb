/*
 * Caches InteriorComplexityAnalyzer results, recomputing on every fifth call or when the corners'
 * hashCode changes. Between recomputes the frame argument is ignored.
 */
package com.symerio.scanner.vision

import com.symerio.scanner.model.DocumentCorners
import org.opencv.core.Mat

class CachedInteriorCv {
    private var lastCv = 0.5f
    private var lastCornersHash = 0
    private var frameCounter = 0

    fun getCv(corners: DocumentCorners, frame: Mat): Float {
        frameCounter++
        val hash = corners.hashCode()
        if (frameCounter % 5 == 0 || hash != lastCornersHash) {
            lastCv = InteriorComplexityAnalyzer.analyze(corners, frame)
            lastCornersHash = hash
        }
        return lastCv
    }

    /**
     * Returns to the starting value of 0.5 and restarts the five-call count.
     */
    fun reset() {
        lastCv = 0.5f
        lastCornersHash = 0
        frameCounter = 0
    }
}
