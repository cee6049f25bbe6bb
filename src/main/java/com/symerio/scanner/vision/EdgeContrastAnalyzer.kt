package com.symerio.scanner.vision

import com.symerio.scanner.model.DocumentCorners
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import kotlin.math.hypot

/**
 * Measures whether the estimated quad sits on a strong brightness boundary.
 * The region just inside the quad should be notably brighter than the band outside it when edges are good.
 */
object EdgeContrastAnalyzer {

    /**
     * @param corners normalized 0..1 corners
     * @param frame frame to measure (only the first channel is used)
     * @return ratio inside/outside brightness; higher = better edge alignment
     */
    fun analyze(corners: DocumentCorners, frame: Mat, bandWidth: Int = DetectionConfig.PLAUSIBLE_EDGE_BAND_WIDTH_PX): Float {
        // An empty frame yields the neutral ratio 1, meaning no contrast either way.
        if (frame.empty()) return 1f

        val w = frame.cols()
        val h = frame.rows()
        // Normalized corners scale to pixels, so x = 0.5 on a 640-wide frame becomes 320.
        val quad = corners.points.map { p ->
            Point((p.x * w).toDouble(), (p.y * h).toDouble())
        }

        val inside = createInsideBand(quad, w, h, bandWidth)
        val outside = createOutsideBand(quad, w, h, bandWidth)

        val insideMean = Core.mean(frame, inside).`val`[0]
        val outsideMean = Core.mean(frame, outside).`val`[0]

        // The masks hold native memory, so they are freed here rather than left to the garbage
        // collector.
        inside.release()
        outside.release()

        // A near-black or empty outside band would blow the ratio up, so the neutral ratio 1 is
        // returned instead.
        if (outsideMean < 1.0) return 1f
        return (insideMean / outsideMean).toFloat()
    }

    // Fills the quad shrunk towards its centroid by bandWidth.
    private fun createInsideBand(pts: List<Point>, width: Int, height: Int, bandWidth: Int): Mat {
        val mask = Mat.zeros(height, width, CvType.CV_8UC1)
        val inner = shrinkPoly(pts, bandWidth)
        val polyInner = MatOfPoint(*inner.toTypedArray())
        Imgproc.fillPoly(mask, listOf(polyInner), Scalar(255.0))
        polyInner.release()
        return mask
    }

    // Fills the ring between the quad and the quad expanded by bandWidth, clamped to the frame.
    private fun createOutsideBand(pts: List<Point>, width: Int, height: Int, bandWidth: Int): Mat {
        val mask = Mat.zeros(height, width, CvType.CV_8UC1)
        val inner = pts.map { p -> Point(p.x, p.y) }
        // Only the expanded ring is clamped; the quad itself is used as given.
        val outer = expandPoly(pts, bandWidth).map { p ->
            Point(p.x.coerceIn(0.0, width.toDouble()), p.y.coerceIn(0.0, height.toDouble()))
        }
        val polyOuter = MatOfPoint(*outer.toTypedArray())
        val polyInner = MatOfPoint(*inner.toTypedArray())
        Imgproc.fillPoly(mask, listOf(polyOuter), Scalar(255.0))
        // Order matters: clearing the quad after filling the expanded polygon leaves only the
        // ring. Reversed, the whole outer polygon would stay filled.
        Imgproc.fillPoly(mask, listOf(polyInner), Scalar(0.0))
        polyOuter.release()
        polyInner.release()
        return mask
    }

    private fun expandPoly(pts: List<Point>, distance: Int): List<Point> {
        val centroid = quadCentroid(pts)
        return pts.map { p ->
            val dx = p.x - centroid.x
            val dy = p.y - centroid.y
            val len = hypot(dx, dy)
            Point(
                p.x + (dx / len) * distance,
                p.y + (dy / len) * distance,
            )
        }
    }

    private fun shrinkPoly(pts: List<Point>, distance: Int): List<Point> {
        val centroid = quadCentroid(pts)
        return pts.map { p ->
            val dx = p.x - centroid.x
            val dy = p.y - centroid.y
            val len = hypot(dx, dy)
            // A corner nearer the centroid than distance is left in place, so it cannot be pushed
            // past the centroid. With distance 10, a corner 6 px away stays put.
            if (len < distance.toDouble()) p else Point(
                p.x - (dx / len) * distance,
                p.y - (dy / len) * distance,
            )
        }
    }

    private fun quadCentroid(pts: List<Point>): Point {
        // This is the mean of the vertices, not the area centroid.
        val cx = pts.map { it.x }.average()
        val cy = pts.map { it.y }.average()
        return Point(cx, cy)
    }
}
