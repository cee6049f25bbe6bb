/*
 * Keeps a bounded window of weighted corner detections and fuses them per corner by a weighted
 * median of x and y taken separately; push evicts the oldest sample when full.
 */
package com.symerio.scanner.vision

import com.symerio.scanner.model.DocumentCorners
import com.symerio.scanner.model.Point2D
import kotlin.ranges.coerceIn

class CornerFusionBuffer(private val capacity: Int = DetectionConfig.CORNER_FUSION_BUFFER_SIZE) {

    private data class Sample(val corners: DocumentCorners, val weight: Float)
    private val samples = ArrayDeque<Sample>(capacity)

    fun reset() {
        samples.clear()
    }

    fun push(corners: DocumentCorners, weight: Float = 1f) {
        if (weight <= 0f) return
        if (samples.size >= capacity) samples.removeFirst()
        samples.addLast(Sample(corners, weight.coerceIn(0.05f, 2f)))
    }

    fun fused(): DocumentCorners? {
        if (samples.isEmpty()) return null
        if (samples.size == 1) return samples.first().corners
        val fusedPoints = ArrayList<Point2D>(4)
        for (index in 0 until 4) {
            // Weighted median: each sample's point is repeated in proportion to its weight.
            val candidates = ArrayList<Point2D>()
            for (sample in samples) {
                val point = sample.corners.points[index]
                // Weight 0.35 gives 3 copies, 2 gives 20, and anything below 0.1 still gives 1.
                val copies = (sample.weight * 10f).toInt().coerceIn(1, 20)
                repeat(copies) { candidates.add(point) }
            }
            // Index size/2 takes the upper median when the count is even.
            val medianX = candidates.map { it.x }.sorted()[candidates.size / 2]
            val medianY = candidates.map { it.y }.sorted()[candidates.size / 2]
            fusedPoints.add(Point2D(medianX, medianY))
        }
        // Result confidence is this maximum divided by the largest weight, clamped to 0..1: with
        // weights 1 and 2 and confidences 0.9 and 0.6, max(0.9, 1.2) / 2 = 0.6.
        val confidence = samples.maxOf { it.corners.confidence * it.weight }
        return DocumentCorners(
            fusedPoints[0],
            fusedPoints[1],
            fusedPoints[2],
            fusedPoints[3],
            (confidence / samples.maxOf { it.weight }).coerceIn(0f, 1f),
        )
    }
}
