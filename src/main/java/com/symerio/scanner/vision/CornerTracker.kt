/*
 * Smooths detected document corners frame to frame with one 2D One Euro filter per corner, each
 * built from four exponential low-pass filters. track first compares the new detection with the
 * last smoothed output: jumps beyond the lock threshold return the previous result until they
 * persist for LOCK_RELOCK_FRAMES calls, then all filters restart from the new detection.
 * Confidence passes through unchanged.
 */
package com.symerio.scanner.vision

import com.symerio.scanner.model.DocumentCorners
import com.symerio.scanner.model.Point2D
import kotlin.math.abs

class CornerTracker(
    private val minCutoff: Float = SmoothingConfig.ONE_EURO_MIN_CUTOFF,
    private val beta: Float = SmoothingConfig.ONE_EURO_BETA,
) {
    private var lastSmoothed: DocumentCorners? = null
    private var lastTimestampNs = 0L
    private var deviationCount = 0
    private val filters = Array(4) { OneEuroFilter2D(minCutoff, beta) }

    fun reset() {
        lastSmoothed = null
        lastTimestampNs = 0L
        deviationCount = 0
        filters.forEach { it.reset() }
    }

    fun track(raw: DocumentCorners, timestampNs: Long = System.nanoTime()): DocumentCorners {
        // Large jumps are ignored until they persist for several frames; then the filters re-lock.
        lastSmoothed?.let { prev ->
            val shift = ImageUtils.maxCornerMovement(prev, raw)
            if (shift > DetectionConfig.LOCK_JUMP_THRESHOLD) {
                deviationCount += 1
                // A frame under the threshold clears the count, so jumps must be consecutive; if
                // LOCK_RELOCK_FRAMES were 3, the first two jumping frames return prev and the
                // third resets the filters and is taken as a fresh start.
                if (deviationCount < DetectionConfig.LOCK_RELOCK_FRAMES) return prev
                ScanSessionLog.trackerReset("relock")
                filters.forEach { it.reset() }
                lastTimestampNs = 0L
                deviationCount = 0
            } else {
                deviationCount = 0
            }
        }

        // The first frame after a reset assumes 0.033 s; later gaps are clamped to at least 1 ns
        // so the filters never divide by zero.
        val dt = if (lastTimestampNs == 0L) 0.033 else ((timestampNs - lastTimestampNs).coerceAtLeast(1L)) / 1_000_000_000.0
        lastTimestampNs = timestampNs

        val smoothed = raw.points.mapIndexed { index, point ->
            filters[index].filter(point.x, point.y, dt)
        }

        val result = DocumentCorners(
            smoothed[0],
            smoothed[1],
            smoothed[2],
            smoothed[3],
            raw.confidence,
        )
        lastSmoothed = result
        return result
    }

    private class LowPassFloat(initialCutoff: Float) {
        var initialized = false
            private set
        var last = 0f
            private set
        fun reset() { initialized = false; last = 0f }
        fun filter(value: Float, dt: Double, cutoff: Float): Float {
            if (!initialized) {
                initialized = true
                last = value
                return value
            }
            // alpha = 1 / (1 + tau/dt) with tau = 1/(2π·cutoff); at cutoff 1 Hz and dt 0.033 s,
            // tau ≈ 0.159 and alpha ≈ 0.17, so higher cutoffs follow the input more closely.
            val alpha = (1.0 / (1.0 + (1.0 / (2.0 * Math.PI * cutoff)).toFloat() / dt)).toFloat()
            last = alpha * value + (1 - alpha) * last
            return last
        }
    }

    private class OneEuroFilter2D(
        private val minCutoff: Float,
        private val beta: Float,
    ) {
        private var xFilter = LowPassFloat(minCutoff)
        private var yFilter = LowPassFloat(minCutoff)
        private var dxFilter = LowPassFloat(minCutoff)
        private var dyFilter = LowPassFloat(minCutoff)

        fun reset() {
            xFilter.reset()
            yFilter.reset()
            dxFilter.reset()
            dyFilter.reset()
        }

        fun filter(x: Float, y: Float, dt: Double): Point2D {
            // The rate is taken against the previous filtered value, not the previous raw value. The
            // first value after a reset has none, so its rate is 0.
            val dx = if (!xFilter.initialized) 0f else ((x - xFilter.last).toDouble() / dt).toFloat()
            val dy = if (!yFilter.initialized) 0f else ((y - yFilter.last).toDouble() / dt).toFloat()
            val edx = dxFilter.filter(dx, dt, minCutoff)
            val edy = dyFilter.filter(dy, dt, minCutoff)
            // The cutoff rises with the smoothed speed, so fast motion lags less and slow motion
            // is smoothed harder; beta 0 gives a fixed low-pass at minCutoff.
            val cutoffX = minCutoff + beta * abs(edx)
            val cutoffY = minCutoff + beta * abs(edy)
            return Point2D(
                xFilter.filter(x, dt, cutoffX),
                yFilter.filter(y, dt, cutoffY),
            )
        }
    }
}
