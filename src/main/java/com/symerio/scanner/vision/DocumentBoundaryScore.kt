/*
 * Scores how closely a candidate quad follows real document edges by sampling points along its
 * four sides in pixel space and averaging a strength per point, clamped to [0, 1]. Corners are
 * multiplied by the frame size, so they must be normalized. With an edge-band mask, each sample
 * takes the larger of the mask value (scaled by 1/255) and half the source gradient; without a
 * mask, only the gradient counts.
 */
package com.symerio.scanner.vision

import com.symerio.scanner.model.DocumentCorners
import org.opencv.core.Mat
import org.opencv.core.Point
import kotlin.math.hypot
import kotlin.math.max

/** Scores how well detected quad edges align with document boundaries (edge mask and luma gradient at edges). */
object DocumentBoundaryScore {

    private const val SAMPLES_PER_EDGE = 12

    /**
     * Average edge strength along quad edges in [0, 1]; higher = better document edge alignment.
     */
    fun alignmentScore(
        corners: DocumentCorners,
        frameWidth: Int,
        frameHeight: Int,
        edgeBandMask: Mat?,
        source: Mat? = null,
    ): Double {
        if (frameWidth <= 0 || frameHeight <= 0) return 0.0
        val pts = corners.points.map { p ->
            Point(p.x.toDouble() * frameWidth, p.y.toDouble() * frameHeight)
        }
        var total = 0.0
        var samples = 0
        // Edges run corner i to corner (i + 1) % 4, so the points must be in perimeter order. With
        // s from 0 to 12 inclusive, each edge gives 13 samples, and shared corners are sampled
        // twice.
        repeat(4) { i ->
            val a = pts[i]
            val b = pts[(i + 1) % 4]
            for (s in 0..SAMPLES_PER_EDGE) {
                val t = s.toDouble() / SAMPLES_PER_EDGE
                val x = a.x + (b.x - a.x) * t
                val y = a.y + (b.y - a.y) * t
                val maskStrength = edgeBandMask?.let { SegmentationEdgeBand.sampleMask(it, x, y) / 255.0 } ?: 0.0
                val sourceStrength = source?.let { gradientAt(it, x, y) } ?: 0.0
                total += if (edgeBandMask != null) {
                    max(maskStrength, sourceStrength * 0.5)
                } else {
                    sourceStrength
                }
                samples++
            }
            // With a mask, each corner adds one extra mask sample, giving 4 × 14 = 56 samples
            // instead of 52.
            if (edgeBandMask != null) {
                total += SegmentationEdgeBand.sampleMask(edgeBandMask, a.x, a.y) / 255.0
                samples++
            }
        }
        // The max guards against division by zero, though at least 52 samples are always taken.
        return (total / max(samples, 1)).coerceIn(0.0, 1.0)
    }

    private fun gradientAt(source: Mat, x: Double, y: Double): Double {
        // Central differences need a neighbour on each side, so points within one pixel of the
        // border, or an empty image, score zero.
        if (source.empty() || x < 1 || y < 1 || x >= source.cols() - 1 || y >= source.rows() - 1) return 0.0
        val px = x.toInt()
        val py = y.toInt()
        val right = luminanceAt(source, px + 1, py)
        val left = luminanceAt(source, px - 1, py)
        val down = luminanceAt(source, px, py + 1)
        val up = luminanceAt(source, px, py - 1)
        val gx = right - left
        val gy = down - up
        // The gradient magnitude is divided by 128, so a horizontal luma step of right − left =
        // 100 with no vertical change gives about 0.78; steps of 128 or more saturate at 1.
        return (hypot(gx, gy) / 128.0).coerceIn(0.0, 1.0)
    }

    private fun luminanceAt(mat: Mat, col: Int, row: Int): Double {
        val data = mat.get(row, col)
        return if (mat.channels() == 1) data[0] else {
            // Multi-channel pixels use 0.299/0.587/0.114 weights on the first three channels in
            // index order.
            data[0] * 0.299 + data[1] * 0.587 + data[2] * 0.114
        }
    }
}
