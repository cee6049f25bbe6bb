/*
 * Snaps four detected document corners, given in normalized coordinates, onto a near-rectangular
 * quad in pixel space. It returns them normalized again, carrying the input confidence. constrain
 * denormalizes and orders the points, refines each corner from its adjacent edges, then rebuilds
 * the quad so that opposite edges share one averaged direction. If that result fails the convexity
 * and interior-angle check, its minimum-area rotated rectangle goes through the same
 * refine-and-rebuild steps, with no second check. The final corners are clamped to the frame
 * before normalizing.
 */
package com.symerio.scanner.vision

import com.symerio.scanner.model.DocumentCorners
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.hypot

/**
 * 矩形感知角点后处理：优先按“四边成对 + 对边平行”重建四角，
 * 仅在重建结果不是合理四边形时回退到更稳健但形状可能略松的 minAreaRect。
 */
object RectangleCornerConstraint {

    fun constrain(corners: DocumentCorners, imageWidth: Int, imageHeight: Int): DocumentCorners {
        // Without a positive frame size there is no pixel space to work in, so the input is
        // returned untouched.
        if (imageWidth <= 0 || imageHeight <= 0) {
            return corners
        }
        val pixel = denormalizeOrdered(corners, imageWidth, imageHeight)
        // The points are reordered a second time only when the ordered points do not form a convex
        // contour.
        val initialOrdered = if (isConvexQuad(pixel)) pixel else CornerOrdering.order(pixel)
        val rectObservationFit = rebuildWithParallelOppositeEdges(refineByEdgeLineIntersection(initialOrdered))
        val safeRect = if (isValidDocumentQuad(rectObservationFit)) {
            rectObservationFit
        } else {
            rebuildWithParallelOppositeEdges(refineByEdgeLineIntersection(minAreaRectFallback(rectObservationFit)))
        }
        val clamped = clampToFrame(safeRect, imageWidth, imageHeight)
        return ImageUtils.normalizeCorners(clamped, imageWidth, imageHeight).withConfidence(corners.confidence)
    }

    private fun denormalizeOrdered(corners: DocumentCorners, width: Int, height: Int): List<Point> {
        val raw = corners.points.map { point ->
            Point(
                (point.x * width).coerceIn(0f, width.toFloat()).toDouble(),
                (point.y * height).coerceIn(0f, height.toFloat()).toDouble()
            )
        }
        return CornerOrdering.order(raw)
    }

    /**
     * Recomputes each corner as the intersection of the two edges that meet at it, keeping the
     * original corner when those edges are near-parallel.
     */
    private fun refineByEdgeLineIntersection(ordered: List<Point>): List<Point> {
        val p0 = ordered[0]
        val p1 = ordered[1]
        val p2 = ordered[2]
        val p3 = ordered[3]
        return listOf(
            lineIntersection(p0, p1, p0, p3) ?: p0,
            lineIntersection(p0, p1, p1, p2) ?: p1,
            lineIntersection(p1, p2, p3, p2) ?: p2,
            lineIntersection(p0, p3, p3, p2) ?: p3
        )
    }

    private fun rebuildWithParallelOppositeEdges(ordered: List<Point>): List<Point> {
        val p0 = ordered[0]
        val p1 = ordered[1]
        val p2 = ordered[2]
        val p3 = ordered[3]

        val dir01 = unit(sub(p1, p0))
        val dir32 = unit(sub(p2, p3))
        val dir03 = unit(sub(p3, p0))
        val dir12 = unit(sub(p2, p1))
        // For a consistently ordered quad, p0→p1 and p3→p2 point the same way, so their sum is the
        // average direction of those two edges; opposite directions would cancel, and unit would
        // then return (0,0).
        val uDir = unit(add(dir01, dir32))
        val vDir = unit(add(dir03, dir12))

        val m01 = mid(p0, p1)
        val m32 = mid(p3, p2)
        val m03 = mid(p0, p3)
        val m12 = mid(p1, p2)

        // Each rebuilt edge runs through the midpoint of its observed edge, so opposite edges
        // become exactly parallel; an input of (0,0),(10,0),(10,10),(0,10) comes back unchanged.
        val line01 = lineThrough(m01, uDir)
        val line32 = lineThrough(m32, uDir)
        val line03 = lineThrough(m03, vDir)
        val line12 = lineThrough(m12, vDir)

        return listOf(
            lineIntersection(line01, line03) ?: p0,
            lineIntersection(line01, line12) ?: p1,
            lineIntersection(line32, line12) ?: p2,
            lineIntersection(line32, line03) ?: p3
        )
    }

    private fun lineThrough(center: Point, direction: Point): Line {
        // The intersection formula treats lines as infinite, so the extent only needs to make the
        // two points distinct; a zero direction gives coincident points, a zero denominator and
        // the fallback corner.
        val extent = 10000.0
        return Line(
            Point(center.x - direction.x * extent, center.y - direction.y * extent),
            Point(center.x + direction.x * extent, center.y + direction.y * extent)
        )
    }

    private fun lineIntersection(line1: Line, line2: Line): Point? {
        return lineIntersection(line1.p1, line1.p2, line2.p1, line2.p2)
    }

    private fun lineIntersection(p1: Point, p2: Point, p3: Point, p4: Point): Point? {
        val x1 = p1.x
        val y1 = p1.y
        val x2 = p2.x
        val y2 = p2.y
        val x3 = p3.x
        val y3 = p3.y
        val x4 = p4.x
        val y4 = p4.y
        val denominator = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4)
        // Parallel or degenerate lines give a near-zero denominator; two horizontal lines give
        // exactly 0, and callers then keep the original corner.
        if (abs(denominator) < 1e-6) return null
        val x = ((x1 * y2 - y1 * x2) * (x3 - x4) - (x1 - x2) * (x3 * y4 - y3 * x4)) / denominator
        val y = ((x1 * y2 - y1 * x2) * (y3 - y4) - (y1 - y2) * (x3 * y4 - y3 * x4)) / denominator
        return Point(x, y)
    }

    private fun isConvexQuad(points: List<Point>): Boolean {
        // MatOfPoint stores 32-bit integer points, so convexity is judged on truncated pixel
        // coordinates; the native matrix is released right after.
        val mat = MatOfPoint(*points.toTypedArray())
        val convex = Imgproc.isContourConvex(mat)
        mat.release()
        return convex
    }

    private fun isValidDocumentQuad(points: List<Point>): Boolean {
        if (!isConvexQuad(points)) return false
        val angles = listOf(
            interiorAngle(points[3], points[0], points[1]),
            interiorAngle(points[0], points[1], points[2]),
            interiorAngle(points[1], points[2], points[3]),
            interiorAngle(points[2], points[3], points[0])
        )
        return angles.all { it in DetectionConfig.RECT_CONSTRAINT_MIN_ANGLE_DEG..DetectionConfig.RECT_CONSTRAINT_MAX_ANGLE_DEG }
    }

    private fun interiorAngle(prev: Point, vertex: Point, next: Point): Double {
        val ax = prev.x - vertex.x
        val ay = prev.y - vertex.y
        val bx = next.x - vertex.x
        val by = next.y - vertex.y
        val dot = ax * bx + ay * by
        val normA = hypot(ax, ay).coerceAtLeast(1e-6)
        val normB = hypot(bx, by).coerceAtLeast(1e-6)
        // Clamped because rounding can push the cosine just outside [-1, 1], where acos yields
        // NaN; e.g. prev (0,10), vertex (0,0), next (10,0) give dot 0 and 90 degrees.
        val cos = (dot / (normA * normB)).coerceIn(-1.0, 1.0)
        return Math.toDegrees(acos(cos))
    }

    private fun minAreaRectFallback(points: List<Point>): List<Point> {
        val matOfPoint2f = MatOfPoint2f(*points.toTypedArray())
        val rotatedRect = Imgproc.minAreaRect(matOfPoint2f)
        val corners = Array(4) { Point() }
        // points fills the four box vertices in place, and CornerOrdering then puts them into the
        // order the later steps index by.
        rotatedRect.points(corners)
        matOfPoint2f.release()
        return CornerOrdering.order(corners.toList())
    }

    private fun clampToFrame(points: List<Point>, width: Int, height: Int): List<Point> {
        val maxX = width.toDouble()
        val maxY = height.toDouble()
        // Refinement and rebuilding can place corners outside the image, so each coordinate is
        // limited to [0, width] and [0, height].
        return points.map { point ->
            Point(point.x.coerceIn(0.0, maxX), point.y.coerceIn(0.0, maxY))
        }
    }

    private fun sub(a: Point, b: Point) = Point(a.x - b.x, a.y - b.y)
    private fun add(a: Point, b: Point) = Point(a.x + b.x, a.y + b.y)
    private fun mid(a: Point, b: Point) = Point((a.x + b.x) / 2.0, (a.y + b.y) / 2.0)
    private fun dist(a: Point, b: Point) = hypot(a.x - b.x, a.y - b.y)
    private fun unit(v: Point): Point {
        val len = hypot(v.x, v.y)
        if (len < 1e-8) return Point(0.0, 0.0)
        return Point(v.x / len, v.y / len)
    }

    private data class Line(val p1: Point, val p2: Point)
}
