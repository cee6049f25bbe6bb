package com.symerio.scanner.vision

import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.hypot
import kotlin.math.max

fun contourAreaRatio(contour: MatOfPoint, frameArea: Double): Double {
    return Imgproc.contourArea(contour) / frameArea
}

fun distance(p1: Point, p2: Point): Double {
    return hypot(p1.x - p2.x, p1.y - p2.y)
}

/**
 * Corners must be in tl, tr, br, bl order. The long edge is scaled to maxLongEdge, enlarging too:
 * 1000×500 becomes 2048×1024.
 */
fun computeOutputSize(corners: MatOfPoint2f, maxLongEdge: Int = 2048): Size {
    val pts = corners.toArray()
    val tl = pts[0]; val tr = pts[1]; val br = pts[2]; val bl = pts[3]
    val w = max(distance(tl, tr), distance(bl, br))
    val h = max(distance(tl, bl), distance(tr, br))
    val scale = maxLongEdge / max(w, h)
    return Size(w * scale, h * scale)
}

/**
 * Defaults clamp to the 0..1 range.
 */
fun clamp(value: Float, minValue: Float = 0f, maxValue: Float = 1f): Float {
    return maxOf(minValue, minOf(maxValue, value))
}
