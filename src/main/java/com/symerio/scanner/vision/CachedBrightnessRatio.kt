/*
 * Recomputes the brightness ratio only when the corners' hashCode changes or on every fifth call,
 * and otherwise returns the cached ratio. The frame is not part of the key, so frame changes alone
 * show up within five calls.
 */
package com.symerio.scanner.vision

import com.symerio.scanner.model.DocumentCorners
import org.opencv.core.Mat

class CachedBrightnessRatio {
    private var lastRatio = 1f
    private var lastCornersHash = 0
    private var frameCounter = 0

    fun getRatio(corners: DocumentCorners, frame: Mat): Float {
        frameCounter++
        val hash = corners.hashCode()
        if (frameCounter % 5 == 0 || hash != lastCornersHash) {
            lastRatio = BrightnessRatioAnalyzer.analyze(corners, frame)
            lastCornersHash = hash
        }
        return lastRatio
    }

    /**
     * Restores the initial ratio of 1, so the next call recomputes unless the corners hash to 0.
     */
    fun reset() {
        lastRatio = 1f
        lastCornersHash = 0
        frameCounter = 0
    }
}
