/*
 * Keeps the last ten corner sets with System.nanoTime stamps and derives motion from them,
 * measuring each step as the largest distance moved by any of the four corners.
 * updateAndGetVelocity is the only method that records a sample, so getAcceleration and
 * getRecentJumpCount read whatever it has stored; reset empties the history.
 */
package com.symerio.scanner.vision

import com.symerio.scanner.model.DocumentCorners
import com.symerio.scanner.model.Point2D
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

class CornerVelocityTracker {

    private data class CornerRecord(
        val corners: DocumentCorners,
        val timestampNs: Long,
    )

    private val history = ArrayDeque<CornerRecord>(maxHistorySize)

    fun updateAndGetVelocity(corners: DocumentCorners): Float {
        val now = System.nanoTime()
        history.addLast(CornerRecord(corners, now))
        if (history.size > maxHistorySize) history.removeFirst()

        if (history.size < 2) return 0f

        val recent = history.takeLast(2)
        val dtSec = (recent[1].timestampNs - recent[0].timestampNs) / 1e9f
        /**
         * Frames under 1 ms apart give 0 rather than a huge speed from a tiny divisor.
         */
        if (dtSec < 1e-3f) return 0f

        val moveTL = dist(recent[0].corners.topLeft, recent[1].corners.topLeft)
        val moveTR = dist(recent[0].corners.topRight, recent[1].corners.topRight)
        val moveBR = dist(recent[0].corners.bottomRight, recent[1].corners.bottomRight)
        val moveBL = dist(recent[0].corners.bottomLeft, recent[1].corners.bottomLeft)
        val maxMove = max(max(moveTL, moveTR), max(moveBR, moveBL))
        /**
         * Speed is in coordinate units per second: a 6-unit top-right move over 0.02 s gives 300.
         */
        return maxMove / dtSec
    }

    fun getAcceleration(): Float {
        if (history.size < 3) return 0f

        val velocities = mutableListOf<Float>()
        for (i in 1 until history.size) {
            val dtSec = (history[i].timestampNs - history[i - 1].timestampNs) / 1e9f
            // Steps closer than 1 ms are skipped, so velocities can be shorter than history minus
            // one and its last two entries need not be adjacent steps.
            if (dtSec < 1e-3f) continue
            val moveTL = dist(history[i - 1].corners.topLeft, history[i].corners.topLeft)
            val moveTR = dist(history[i - 1].corners.topRight, history[i].corners.topRight)
            val moveBR = dist(history[i - 1].corners.bottomRight, history[i].corners.bottomRight)
            val moveBL = dist(history[i - 1].corners.bottomLeft, history[i].corners.bottomLeft)
            val moveMax = max(max(moveTL, moveTR), max(moveBR, moveBL))
            velocities.add(moveMax / dtSec)
        }

        if (velocities.size < 2) return 0f

        val lastDt = (history.last().timestampNs - history[history.size - 2].timestampNs) / 1e9f
        if (lastDt < 1e-3f) return 0f

        // Acceleration is the change between the last two kept speeds over the newest gap, e.g.
        // speeds 200 and 300 with a 0.05 s gap give 2000.
        return abs(velocities.last() - velocities[velocities.size - 2]) / lastDt
    }

    fun getRecentJumpCount(threshold: Float = DetectionConfig.CORNER_MOVE_THRESHOLD): Int {
        if (history.size < 2) return 0
        var jumpCount = 0
        for (i in 1 until history.size) {
            val moveTL = dist(history[i - 1].corners.topLeft, history[i].corners.topLeft)
            val moveTR = dist(history[i - 1].corners.topRight, history[i].corners.topRight)
            val moveBR = dist(history[i - 1].corners.bottomRight, history[i].corners.bottomRight)
            val moveBL = dist(history[i - 1].corners.bottomLeft, history[i].corners.bottomLeft)
            val maxMove = max(max(moveTL, moveTR), max(moveBR, moveBL))
            // Counts steps, not frames, over up to nine consecutive pairs; no timing check applies
            // here.
            if (maxMove > threshold) jumpCount++
        }
        return jumpCount
    }

    fun reset() {
        history.clear()
    }

    private fun dist(a: Point2D, b: Point2D): Float {
        val dx = a.x - b.x
        val dy = a.y - b.y
        return hypot(dx.toDouble(), dy.toDouble()).toFloat()
    }

    companion object {
        private const val maxHistorySize = 10
    }
}
