/*
 * Scores a camera frame for auto-capture using detection confidence, Laplacian-variance sharpness
 * inside the document's bounding box, and how close the four corner angles are to 90 degrees.
 * analyze and livePreviewHint both get their thresholds from AdaptiveCaptureQualityTuning for each
 * frame and measure sharpness through measureSharpness, which crops and downscales the frame. Each
 * measurement goes into a rolling history held by this singleton and shared by every caller. Only
 * the relative test in livePreviewHint reads that history, and resetSharpnessHistory clears it.
 */
package com.symerio.scanner.vision

import com.symerio.scanner.model.DocumentCorners
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

object CaptureQualityAnalyzer {
    data class QualityResult(
        val confidenceOk: Boolean,
        val sharpnessOk: Boolean,
        val geometryOk: Boolean,
        val sharpness: Double,
        val tuning: CaptureQualityTuning,
        val hint: String?,
    ) {
        val allowsAutoCapture: Boolean
            get() = confidenceOk && sharpnessOk && geometryOk
    }

    /**
     * Holds the latest SHARPNESS_HISTORY_SIZE readings, oldest first. analyze and livePreviewHint
     * add to it; sharpnessWeight does not.
     */
    private val sharpnessHistory = ArrayDeque<Double>(CaptureQualityConfig.SHARPNESS_HISTORY_SIZE)

    fun resetSharpnessHistory() {
        sharpnessHistory.clear()
    }

    fun sharpnessWeight(source: Mat, corners: DocumentCorners): Float {
        val sharpness = measureSharpness(source, corners)
        // Example: a sharpness of 14 gives a weight of 0.5, while 56 gives 2.0, which is clamped
        // to 1.5.
        return (sharpness / 28.0).toFloat().coerceIn(CaptureQualityConfig.FUSION_WEIGHT_MIN, CaptureQualityConfig.FUSION_WEIGHT_MAX)
    }

    fun livePreviewHint(source: Mat, corners: DocumentCorners): String? {
        // Low-confidence frames return no hint and do not add to the history.
        if (corners.confidence < DetectionConfig.MIN_CONFIDENCE) {
            return null
        }
        val sharpness = measureSharpness(source, corners)
        // The reading is recorded before the check, so the relative average includes this frame.
        recordSharpness(sharpness)
        val tuning = AdaptiveCaptureQualityTuning.forImage(source)
        if (!isSharpnessAcceptable(sharpness, tuning)) {
            return "画面太糊，请保持稳定"
        }
        if (!isGeometryValid(corners, source.cols(), source.rows(), tuning)) {
            return "请放平文档或靠近一些"
        }
        return null
    }

    fun analyze(source: Mat, corners: DocumentCorners): QualityResult {
        val tuning = AdaptiveCaptureQualityTuning.forImage(source)
        val confidenceOk = corners.confidence >= tuning.minAutoConfidence
        val sharpness = measureSharpness(source, corners)
        recordSharpness(sharpness)
        // Only the absolute threshold applies here; the relative fallback is used only by the live
        // hint.
        val sharpnessOk = sharpness >= tuning.minSharpness
        val geometryOk = isGeometryValid(corners, source.cols(), source.rows(), tuning)
        // The hint reports the first failing check, in the order confidence, sharpness, geometry.
        val hint = when {
            !confidenceOk -> "请调整角度，未稳定检测到文档"
            !sharpnessOk -> "画面太糊，请保持稳定"
            !geometryOk -> "请放平文档或靠近一些"
            else -> null
        }
        return QualityResult(confidenceOk, sharpnessOk, geometryOk, sharpness, tuning, hint)
    }

    // Below the absolute threshold, accept frames that are close to the recent average sharpness.
    private fun isSharpnessAcceptable(sharpness: Double, tuning: CaptureQualityTuning): Boolean {
        if (sharpness >= tuning.minSharpness) {
            return true
        }
        // Example with history 18, 18, 18, 24, where 24 is the current frame: the average is 19.5,
        // and 19.5 × 1.05 = 20.475, so 24 passes even though it is below 28.
        if (sharpnessHistory.size < CaptureQualityConfig.RELATIVE_SHARPNESS_MIN_HISTORY) {
            return false
        }
        val recentAverage = sharpnessHistory.average()
        return sharpness >= recentAverage * tuning.relativeSharpnessFactor
    }

    fun computeSharpnessFast(source: Mat): Double {
        if (source.cols() <= CaptureQualityConfig.SHARPNESS_PROBE_WIDTH) {
            return computeSharpness(source)
        }
        // Example: a 1280x720 frame gives a scale of 0.25 and a 320x180 probe. Height is floored
        // at 1 for very wide inputs.
        val scale = CaptureQualityConfig.SHARPNESS_PROBE_WIDTH.toDouble() / source.cols()
        val targetHeight = (source.rows() * scale).toInt().coerceAtLeast(1)
        val small = Mat()
        Imgproc.resize(source, small, Size(CaptureQualityConfig.SHARPNESS_PROBE_WIDTH.toDouble(), targetHeight.toDouble()), 0.0, 0.0, Imgproc.INTER_AREA)
        val sharpness = computeSharpness(small)
        small.release()
        return sharpness
    }

    private fun recordSharpness(sharpness: Double) {
        // Evicts the oldest reading once the window is full, so its size stays fixed.
        if (sharpnessHistory.size >= CaptureQualityConfig.SHARPNESS_HISTORY_SIZE) {
            sharpnessHistory.removeFirst()
        }
        sharpnessHistory.addLast(sharpness)
    }

    private fun measureSharpness(source: Mat, corners: DocumentCorners): Double {
        val width = source.cols()
        val height = source.rows()
        if (width <= 0 || height <= 0) {
            return computeSharpnessFast(source)
        }
        // Corner coordinates are scaled by the frame size, so they are treated as fractions. The
        // ROI is their axis-aligned bounding box, clamped into the frame.
        val xs = corners.points.map { (it.x * width).toInt() }
        val ys = corners.points.map { (it.y * height).toInt() }
        val left = xs.min().coerceIn(0, width - 1)
        val top = ys.min().coerceIn(0, height - 1)
        // The lower bounds of left+1 and top+1 keep the box at least one pixel wide and tall.
        val right = xs.max().coerceIn(left + 1, width)
        val bottom = ys.max().coerceIn(top + 1, height)
        // Example: x fractions from 0.1 to 0.9 on a 1000-pixel-wide frame give an 800-pixel box.
        // Boxes with a side under MIN_ROI_EDGE_PX are measured on the whole frame instead.
        if (right - left < CaptureQualityConfig.MIN_ROI_EDGE_PX || bottom - top < CaptureQualityConfig.MIN_ROI_EDGE_PX) {
            return computeSharpnessFast(source)
        }
        // The submatrix shares the source's pixels, so releasing it frees only this header.
        val roi = Mat(source, Rect(left, top, right - left, bottom - top))
        return try {
            computeSharpnessFast(roi)
        } finally {
            roi.release()
        }
    }

    fun computeSharpness(source: Mat): Double {
        val gray = Mat()
        if (source.channels() == 1) source.copyTo(gray) else Imgproc.cvtColor(source, gray, Imgproc.COLOR_BGR2GRAY)
        val laplacian = Mat()
        Imgproc.Laplacian(gray, laplacian, gray.depth())
        val mean = MatOfDouble()
        val std = MatOfDouble()
        Core.meanStdDev(laplacian, mean, std)
        gray.release()
        laplacian.release()
        // The variance is the squared standard deviation of the Laplacian response; more edge
        // detail gives a larger value.
        val variance = std.toArray()[0] * std.toArray()[0]
        mean.release()
        std.release()
        return variance
    }

    private fun isGeometryValid(corners: DocumentCorners, width: Int, height: Int, tuning: CaptureQualityTuning): Boolean {
        if (width <= 0 || height <= 0) {
            return false
        }
        // Reading points[0] to points[3] requires four corners. Each angle is measured at one
        // point between its two neighbours in list order.
        val points = CornerOrdering.order(corners.points.map { Point(it.x * width.toDouble(), it.y * height.toDouble()) })
        val angles = listOf(
            angleAt(points[3], points[0], points[1]),
            angleAt(points[0], points[1], points[2]),
            angleAt(points[1], points[2], points[3]),
            angleAt(points[2], points[3], points[0]),
        )
        // With the default deviation of 35, every angle must lie between 55 and 125 degrees.
        return angles.all { abs(it - 90.0) <= tuning.maxAngleDeviation }
    }

    private fun angleAt(a: Point, b: Point, c: Point): Double {
        val abx = a.x - b.x
        val aby = a.y - b.y
        val cbx = c.x - b.x
        val cby = c.y - b.y
        val dot = abx * cbx + aby * cby
        // The 1e-6 floor avoids dividing by zero when points coincide, and the clamp keeps
        // rounding from pushing acos out of its domain. Example: a=(0,1), b=(0,0), c=(1,0) give a
        // dot product of 0, which is 90 degrees.
        val magnitudes = max(1e-6, hypot(abx, aby)) * max(1e-6, hypot(cbx, cby))
        return Math.toDegrees(Math.acos((dot / magnitudes).coerceIn(-1.0, 1.0)))
    }
}
