/*
 * Decides whether a candidate quadrilateral, given as corners normalized to the frame, looks like
 * a real document in the camera frame. evaluate scales the corners to pixels and measures
 * geometry: area share, interior angles, fill of the minimum-area rotated rectangle and distance
 * of the vertex mean from the frame center. When a source image is passed it also measures
 * brightness ratios and interior uniformity from grayscale masks. A fixed order of threshold
 * checks names the first failure, and an optional relax profile loosens the area and
 * rectangularity limits and can skip the brightness and centering checks.
 */
package com.symerio.scanner.vision

import com.symerio.scanner.model.DocumentCorners
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.hypot

object DocumentPlausibility {

    /**
     * Carries every measured metric alongside the verdict; the three nullable photometric fields
     * are null when no source was given, the check was skipped, or the mask held too few pixels to
     * measure.
     */
    data class Evaluation(
        val plausible: Boolean,
        val areaRatio: Double,
        val rectangularity: Double,
        val centerOffset: Double,
        val minAngle: Double,
        val maxAngle: Double,
        val brightnessRatio: Double?,
        val edgeContrastRatio: Double?,
        val interiorCv: Double?,
        val reason: String?
    )

    /**
     * Returns only the verdict and never passes a relax profile, so default thresholds apply.
     */
    fun isPlausible(
        corners: DocumentCorners,
        frameWidth: Int,
        frameHeight: Int,
        source: Mat? = null
    ): Boolean {
        return evaluate(corners, frameWidth, frameHeight, source).plausible
    }

    fun evaluate(
        corners: DocumentCorners,
        frameWidth: Int,
        frameHeight: Int,
        source: Mat? = null,
        profile: GuideFrameSearchRelax.Profile? = null
    ): Evaluation {
        // Non-positive dimensions would divide by zero below, so a failing result with worst-case
        // sentinels is returned instead.
        if (frameWidth <= 0 || frameHeight <= 0) {
            return Evaluation(false, 0.0, 0.0, 1.0, 0.0, 180.0, null, null, null, "bad_frame")
        }

        // Corners are scaled from the 0..1 range to pixels, e.g. x = 0.25 on a 1920-wide frame
        // becomes 480.
        val px = corners.points.map { Point(it.x.toDouble() * frameWidth, it.y.toDouble() * frameHeight) }
        val areaPx = polygonArea(px)
        val areaRatio = areaPx / (frameWidth.toDouble() * frameHeight)

        // Vertex i is measured against its ring neighbours, so for i = 0 the neighbours are points
        // 3 and 1; a true rectangle yields four 90-degree angles.
        val angles = (0..3).map { i ->
            interiorAngle(px[(i + 3) % 4], px[i], px[(i + 1) % 4])
        }
        val minAngle = angles.minOrNull() ?: 0.0
        val maxAngle = angles.maxOrNull() ?: 180.0

        val rectangularity = rectangularity(px, areaPx)
        // The center is the plain mean of the normalized vertices, not the area centroid; a mean
        // of (0.8, 0.5) gives an offset of 0.3.
        val cx = corners.points.map { it.x }.average()
        val cy = corners.points.map { it.y }.average()
        val centerOffset = hypot(cx - 0.5, cy - 0.5)

        val minArea = profile?.minPlausibleAreaRatio ?: DetectionConfig.PLAUSIBLE_MIN_AREA_RATIO
        val minRect = profile?.minRectangularity ?: DetectionConfig.PLAUSIBLE_MIN_RECTANGULARITY

        // Only brightness honours the profile's skip flag; edge contrast and interior variation
        // run whenever a source exists.
        val brightness = if (profile?.skipBrightness == true || source == null) null
        else brightnessRatio(source, px)

        val edgeContrast = source?.let { edgeContrastRatio(it, px) }
        val interiorCv = source?.let { interiorCoefficientOfVariation(it, px) }

        // The first failing check wins, so geometric reasons always take precedence over
        // photometric ones, and a null metric silently passes its check.
        val reason = when {
            areaRatio < minArea -> "too_small"
            areaRatio > DetectionConfig.PLAUSIBLE_MAX_AREA_RATIO -> "too_large"
            minAngle < DetectionConfig.PLAUSIBLE_MIN_ANGLE_DEG -> "sharp_angle"
            maxAngle > DetectionConfig.PLAUSIBLE_MAX_ANGLE_DEG -> "flat_angle"
            rectangularity < minRect -> "not_rectangular"
            // The comparison with != true also applies the offset check when no profile is given.
            profile?.skipCenterOffset != true && centerOffset > DetectionConfig.PLAUSIBLE_MAX_CENTER_OFFSET -> "off_center"
            brightness != null && brightness < DetectionConfig.PLAUSIBLE_MIN_BRIGHTNESS_RATIO -> "too_dark"
            edgeContrast != null && edgeContrast < DetectionConfig.PLAUSIBLE_MIN_EDGE_CONTRAST_RATIO -> "weak_edge_contrast"
            interiorCv != null && interiorCv > DetectionConfig.PLAUSIBLE_MAX_INTERIOR_CV -> "non_uniform_interior"
            else -> null
        }

        return Evaluation(
            plausible = reason == null,
            areaRatio = areaRatio,
            rectangularity = rectangularity,
            centerOffset = centerOffset,
            minAngle = minAngle,
            maxAngle = maxAngle,
            brightnessRatio = brightness,
            edgeContrastRatio = edgeContrast,
            interiorCv = interiorCv,
            reason = reason
        )
    }

    /**
     * 多边形内部与外部的平均亮度之比。
     */
    private fun brightnessRatio(source: Mat, px: List<Point>): Double? {
        // Returns null when the polygon is empty or leaves under 5% of the frame outside it, e.g.
        // a 1000x1000 frame needs 50,000 outside pixels; an outside mean below 1 also yields null
        // rather than dividing by near zero.
        val gray = toGray(source) ?: return null
        return try {
            val mask = Mat.zeros(gray.size(), CvType.CV_8UC1)
            try {
                // MatOfPoint holds integer coordinates, so the fractional pixel corners lose their
                // fraction here.
                val contour = MatOfPoint(*px.map { Point(it.x, it.y) }.toTypedArray())
                Imgproc.fillPoly(
                    mask,
                    listOf(contour),
                    Scalar(255.0)
                )
                contour.release()
                val total = gray.rows().toLong() * gray.cols()
                val inside = Core.countNonZero(mask).toLong()
                if (inside <= 0 || total - inside < total * 0.05) return null

                val avgInside = Core.mean(gray, mask).`val`[0]
                val outsideMask = Mat()
                // The outside region is the bitwise inverse of the filled polygon mask.
                Core.bitwise_not(mask, outsideMask)
                try {
                    val avgOutside = Core.mean(gray, outsideMask).`val`[0]
                    if (avgOutside < 1.0) null else avgInside / avgOutside
                } finally {
                    outsideMask.release()
                }
            } finally {
                mask.release()
            }
        } finally {
            gray.release()
        }
    }

    /**
     * 边缘亮度对比：多边形边沿内侧环带与外侧环带的平均亮度之比。
     */
    private fun edgeContrastRatio(source: Mat, px: List<Point>): Double? {
        if (source.empty() || px.size < 3) return null
        val gray = toGray(source) ?: return null
        return try {
            val contour = MatOfPoint(*px.map { Point(it.x, it.y) }.toTypedArray())
            val maskPoly = Mat.zeros(gray.size(), CvType.CV_8UC1)
            try {
                Imgproc.fillPoly(maskPoly, listOf(contour), Scalar(255.0))
                // A 21-pixel ellipse erodes and dilates the polygon by about 10 pixels each way,
                // so the two subtractions leave bands roughly 10 pixels wide just inside and just
                // outside the edge.
                val kernelSize = 21
                val kernel = Imgproc.getStructuringElement(
                    Imgproc.MORPH_ELLIPSE,
                    org.opencv.core.Size(kernelSize.toDouble(), kernelSize.toDouble())
                )
                try {
                    val eroded = Mat()
                    Imgproc.erode(maskPoly, eroded, kernel)
                    val dilated = Mat()
                    Imgproc.dilate(maskPoly, dilated, kernel)
                    val innerRing = Mat()
                    Core.subtract(maskPoly, eroded, innerRing)
                    val outerRing = Mat()
                    Core.subtract(dilated, maskPoly, outerRing)

                    val innerPixels = Core.countNonZero(innerRing).toLong()
                    val outerPixels = Core.countNonZero(outerRing).toLong()
                    // These Mats are released by hand on this early return because the finally
                    // blocks only cover the kernel, the polygon mask, the contour and the gray
                    // image.
                    if (innerPixels < 50 || outerPixels < 50) {
                        eroded.release()
                        dilated.release()
                        innerRing.release()
                        outerRing.release()
                        return null
                    }

                    val avgInner = Core.mean(gray, innerRing).`val`[0]
                    val avgOuter = Core.mean(gray, outerRing).`val`[0]
                    eroded.release()
                    dilated.release()
                    innerRing.release()
                    outerRing.release()
                    if (avgOuter < 1.0) null else avgInner / avgOuter
                } finally {
                    kernel.release()
                }
            } finally {
                maskPoly.release()
                contour.release()
            }
        } finally {
            gray.release()
        }
    }

    /**
     * 区域内亮度变异系数：标准差 / 均值。
     */
    private fun interiorCoefficientOfVariation(source: Mat, px: List<Point>): Double? {
        // Coefficient of variation is std divided by mean over the polygon, e.g. mean 200 and std
        // 30 give 0.15; under 100 masked pixels or a mean below 1 gives null.
        if (source.empty() || px.size < 3) return null
        val gray = toGray(source) ?: return null
        val mask = Mat.zeros(gray.size(), CvType.CV_8UC1)
        return try {
            val contour = MatOfPoint(*px.map { Point(it.x, it.y) }.toTypedArray())
            Imgproc.fillPoly(
                mask,
                listOf(contour),
                Scalar(255.0)
            )
            contour.release()
            if (Core.countNonZero(mask) < 100) null
            else {
                val avg = Core.mean(gray, mask).`val`[0]
                // This return still runs the finally block, so mask and gray are released.
                if (avg < 1.0) return null
                val mean = MatOfDouble()
                val stddev = MatOfDouble()
                Core.meanStdDev(gray, mean, stddev, mask)
                val std = stddev.get(0, 0)[0]
                mean.release()
                stddev.release()
                std / avg
            }
        } finally {
            mask.release()
            gray.release()
        }
    }

    /**
     * Always allocates a new Mat the caller must release; 3 and 4 channels are treated as BGR and
     * BGRA, and any other channel count is copied unchanged.
     */
    private fun toGray(source: Mat): Mat? {
        if (source.empty()) return null
        val gray = Mat()
        when (source.channels()) {
            1 -> source.copyTo(gray)
            3 -> Imgproc.cvtColor(source, gray, Imgproc.COLOR_BGR2GRAY)
            4 -> Imgproc.cvtColor(source, gray, Imgproc.COLOR_BGRA2GRAY)
            else -> source.copyTo(gray)
        }
        return gray
    }

    /**
     * Shoelace formula; abs makes the result independent of winding direction. The unit square
     * (0,0),(1,0),(1,1),(0,1) sums to 2, giving area 1.
     */
    private fun polygonArea(pts: List<Point>): Double {
        var sum = 0.0
        for (i in pts.indices) {
            val j = (i + 1) % pts.size
            sum += pts[i].x * pts[j].y - pts[j].x * pts[i].y
        }
        return abs(sum) / 2.0
    }

    /**
     * Ratio of polygon area to its minimum-area rotated rectangle: 1 for a rectangle and lower for
     * trapezoids, while degenerate shapes of at most 1 square pixel score 0 and fail the
     * rectangularity check.
     */
    private fun rectangularity(pts: List<Point>, polyArea: Double): Double {
        if (polyArea <= 1.0) return 0.0
        val mat = MatOfPoint2f(*pts.toTypedArray())
        val rect = Imgproc.minAreaRect(mat)
        mat.release()
        val rectArea = rect.size.width * rect.size.height
        if (rectArea <= 1.0) return 0.0
        return (polyArea / rectArea).coerceIn(0.0, 1.0)
    }

    /**
     * Angle from the dot product of the two edge vectors; the 1e-6 floor makes a coincident
     * neighbour give a zero dot and therefore 90 degrees, and the clamp keeps rounding error
     * inside the acos domain.
     */
    private fun interiorAngle(prev: Point, vertex: Point, next: Point): Double {
        val v1x = prev.x - vertex.x
        val v1y = prev.y - vertex.y
        val v2x = next.x - vertex.x
        val v2y = next.y - vertex.y
        val dot = v1x * v2x + v1y * v2y
        val mag1 = hypot(v1x, v1y).coerceAtLeast(1e-6)
        val mag2 = hypot(v2x, v2y).coerceAtLeast(1e-6)
        val cos = (dot / (mag1 * mag2)).coerceIn(-1.0, 1.0)
        return Math.toDegrees(acos(cos))
    }
}
