/*
 * Finds a document quadrilateral in an OpenCV frame when the main detector has none, and returns
 * corners normalized to the frame with a reduced confidence. detect converts the frame to gray
 * once and passes that same gray Mat to three strategies in turn: edges with Hough segments,
 * adaptive-threshold morphology, then Otsu brightness. It stops at the first strategy that returns
 * corners. Each strategy checks the area ratio of its contour or quad against the Options bounds.
 * One shared previousFallback lets the next call refuse a sudden corner jump, while detectInRoi
 * crops around a hint, runs detect on the crop and maps the answer back.
 */
package com.symerio.scanner.vision

import android.util.Log
import com.symerio.scanner.model.DocumentCorners
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 边缘检测失败时的兜底方案。
 *
 * 依次尝试三种策略：
 * 1. 严格边缘检测：基于 Hough/多边形近似
 * 2. 形态学角点检测：通过结构特征推测四边形
 * 3. 亮度阈值法（最后的尝试）：基于亮度差异分割文档区域
 */
object FallbackDocumentDetector {

    private const val TAG = "FallbackDetect"

    /**
     * One Hough segment in pixel coordinates, where length is its Euclidean length and angle is
     * its direction in degrees from angleOf, between -180 and 180.
     */
    private data class LineSeg(val p1: Point, val p2: Point, val length: Double, val angle: Double)

    /**
     * Settings for one call. The area ratio bounds apply to each strategy's candidate area divided
     * by width times height, and applyTemporalJumpFilter turns the jump check in detect on or off.
     */
    data class Options(
        val minAreaRatio: Double = FallbackDetectConfig.MIN_AREA_RATIO,
        val maxAreaRatio: Double = FallbackDetectConfig.MAX_AREA_RATIO,
        val minSolidity: Double = FallbackDetectConfig.MIN_SOLIDITY,
        val applyTemporalJumpFilter: Boolean = true,
    )

    /**
     * Holds the last corners detect produced, or the last ones it rejected for jumping. It is
     * cleared by reset, by an empty frame and when all three strategies fail, and full-frame and
     * ROI calls share it because the object is a single instance.
     */
    private var previousFallback: DocumentCorners? = null

    /**
     * After this, the next detect result skips the jump check.
     */
    fun reset() {
        previousFallback = null
    }

    /**
     * 全帧兜底：尝试 Hough/边缘 -> 形态学 -> 亮度阈值。
     */
    fun detect(source: Mat, options: Options = Options()): DocumentCorners? {
        // Clearing the history here means a blank frame breaks the jump chain, so the next real
        // result is accepted without comparison.
        if (source.empty()) {
            previousFallback = null
            return null
        }

        // gray is owned here and is released in the finally block, whichever strategy returns.
        val gray = prepareGray(source)
        try {
            // 策略1：边缘 + 角点
            var result = detectByEdges(gray, source.cols(), source.rows(), options)
            if (result != null) {
                Log.d(TAG, "Fallback detected via edges: conf=%.2f".format(result.confidence))
            } else {
                // 策略2：形态学角点
                Log.d(TAG, "Edge strategy failed, trying morphology")
                result = detectByMorphology(gray, source.cols(), source.rows(), options)
                if (result != null) {
                    Log.d(TAG, "Fallback detected via morphology: conf=%.2f".format(result.confidence))
                } else {
                    // 策略3：亮度阈值
                    Log.d(TAG, "Morphology strategy failed, trying brightness")
                    result = detectByBrightness(gray, source.cols(), source.rows(), options)
                    if (result == null) {
                        Log.d(TAG, "All fallback strategies failed")
                        previousFallback = null
                        return null
                    }
                    Log.d(TAG, "Fallback detected via brightness: conf=%.2f".format(result.confidence))
                }
            }

            // Compares against the stored corners. For example, if frame A is accepted, frame B
            // lands far away and is rejected, and frame C lands near B, then C is accepted because
            // B became the reference.
            if (options.applyTemporalJumpFilter && previousFallback != null) {
                val maxMovement = ImageUtils.maxCornerMovement(previousFallback!!, result)
                if (maxMovement > DetectionConfig.FALLBACK_MAX_CORNER_JUMP) {
                    Log.d(TAG, "Fallback rejected: jump=%.3f > %.3f".format(maxMovement, DetectionConfig.FALLBACK_MAX_CORNER_JUMP))
                    // Storing the rejected result instead of keeping the old one lets the filter
                    // follow a document that really moved, at the cost of one dropped frame.
                    previousFallback = result
                    return null
                }
            }

            // Cuts every fallback confidence by 30%, so a strategy confidence of 0.5 leaves 0.35.
            val finalResult = result.withConfidence(result.confidence * 0.7f)
            previousFallback = finalResult
            return finalResult
        } finally {
            gray.release()
        }
    }

    /**
     * 针对已知候选框的兜底：在外扩边距后的候选框内跑一次兜底。
     */
    fun detectInRoi(
        source: Mat,
        hint: DocumentCorners,
        marginRatio: Double = DetectionConfig.ROI_FALLBACK_MARGIN_RATIO,
        options: Options = Options(),
    ): DocumentCorners? {
        if (source.empty()) return null

        val width = source.cols()
        val height = source.rows()
        // Hint corners are treated as fractions of the frame, so multiplying by width and height
        // gives pixels.
        val hintPx = hint.points.map { Point(it.x.toDouble() * width, it.y.toDouble() * height) }

        val minX = hintPx.minOf { it.x }
        val maxX = hintPx.maxOf { it.x }
        val minY = hintPx.minOf { it.y }
        val maxY = hintPx.maxOf { it.y }

        // Example: with width 1000, hint x from 0.2 to 0.6 gives 200 to 600 px. With marginRatio
        // 0.1, the 40 px margin widens the crop to x0 160 and x1 640.
        val marginX = (maxX - minX) * marginRatio
        val marginY = (maxY - minY) * marginRatio
        val x0 = (minX - marginX).toInt().coerceIn(0, width - 1)
        val y0 = (minY - marginY).toInt().coerceIn(0, height - 1)
        // Coercing x1 and y1 to at least x0 + 1 and y0 + 1 keeps the crop at least one pixel wide
        // before the minimum-edge check.
        val x1 = (maxX + marginX).toInt().coerceIn(x0 + 1, width)
        val y1 = (maxY + marginY).toInt().coerceIn(y0 + 1, height)
        val roiWidth = x1 - x0
        val roiHeight = y1 - y0
        if (roiWidth < FallbackDetectConfig.ROI_MIN_EDGE_PX || roiHeight < FallbackDetectConfig.ROI_MIN_EDGE_PX) return null

        // submat shares pixels with source, so releasing roi in finally frees only the header, not
        // the frame data.
        val roi = source.submat(y0, y1, x0, x1)
        try {
            // This detect call reads and updates the same previousFallback as full-frame calls,
            // but its corners are normalized to the crop. Its result already carries the 0.7
            // factor.
            val local = detect(roi, options) ?: return null
            // Each local corner is a fraction of the crop. Scaling by the crop size and adding the
            // crop origin gives full-frame pixels, which are then normalized again against the
            // whole frame.
            val mapped = local.points.map { pt ->
                Point(x0 + roiWidth * pt.x.toDouble(), y0 + roiHeight * pt.y.toDouble())
            }
            // On top of detect's 0.7, the extra 0.75 leaves 0.525 of the strategy confidence, so
            // 0.4 becomes 0.21.
            return ImageUtils.normalizeCorners(mapped, width, height)
                .withConfidence(local.confidence * 0.75f)
        } finally {
            roi.release()
        }
    }

    // ── 策略 1：边缘 + 角点 ───────────────────────────────────────

    private fun detectByEdges(gray: Mat, width: Int, height: Int, options: Options): DocumentCorners? {
        val smoothed = Mat()
        // Blurring before Canny suppresses fine texture and noise, so fewer short spurious edges
        // reach the Hough step.
        Imgproc.GaussianBlur(gray, smoothed, Size(FallbackDetectConfig.BLUR_KERNEL, FallbackDetectConfig.BLUR_KERNEL), 0.0)

        val edges = Mat()
        val meanVal = Core.mean(smoothed).`val`[0]
        // The thresholds sit 33% either side of the mean brightness.
        val cannyLow = max(0.0, 0.67 * meanVal)
        val cannyHigh = max(0.0, 1.33 * meanVal)
        // Example: a mean of 120 gives 80.4 and 159.6. Each is then clamped into its configured
        // range, so very dark or very bright frames still get bounded thresholds.
        Imgproc.Canny(smoothed, edges, cannyLow.coerceIn(FallbackDetectConfig.CANNY_LOW_MIN, FallbackDetectConfig.CANNY_LOW_MAX), cannyHigh.coerceIn(FallbackDetectConfig.CANNY_HIGH_MIN, FallbackDetectConfig.CANNY_HIGH_MAX))
        smoothed.release()

        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(FallbackDetectConfig.EDGE_DILATE_KERNEL, FallbackDetectConfig.EDGE_DILATE_KERNEL))
        // Dilating in place thickens edges, so small gaps along a border can merge into longer
        // Hough segments.
        Imgproc.dilate(edges, edges, kernel)
        kernel.release()

        val lineSegments = findHoughLines(edges, width, height)
        edges.release()
        // Four segments are the minimum for one per side, and the grouping step also needs at
        // least two horizontal and two vertical.
        if (lineSegments.size < 4) return null

        val corners = findBestQuadrilateral(lineSegments, width, height, options) ?: return null
        val areaRatio = quadAreaRatio(corners, width, height)
        if (areaRatio < options.minAreaRatio || areaRatio > options.maxAreaRatio) {
            return null
        }

        // Confidence grows linearly with the area ratio and is clamped to the configured range.
        return ImageUtils.normalizeCorners(corners, width, height).withConfidence(
            (FallbackDetectConfig.EDGE_CONFIDENCE_BASE + areaRatio * FallbackDetectConfig.EDGE_CONFIDENCE_AREA_SCALE).toFloat().coerceIn(FallbackDetectConfig.EDGE_CONFIDENCE_MIN, FallbackDetectConfig.EDGE_CONFIDENCE_MAX)
        )
    }

    private fun findHoughLines(edges: Mat, width: Int, height: Int): List<LineSeg> {
        val lines = Mat()
        // The threshold and lengths scale with the shorter frame side, so the same settings work
        // for both crops and full frames.
        val houghThreshold = (min(width, height) * FallbackDetectConfig.HOUGH_THRESHOLD_FACTOR).toInt().coerceIn(FallbackDetectConfig.HOUGH_THRESHOLD_MIN, FallbackDetectConfig.HOUGH_THRESHOLD_MAX)
        val minLineLength = min(width, height) * FallbackDetectConfig.HOUGH_MIN_LINE_LEN_FACTOR
        val maxLineGap = min(width, height) * FallbackDetectConfig.HOUGH_MAX_GAP_FACTOR

        // Resolution is 1 px in distance and 1 degree in angle, and each output row holds x1, y1,
        // x2, y2.
        Imgproc.HoughLinesP(
            edges,
            lines,
            1.0,
            PI / 180.0,
            houghThreshold,
            minLineLength,
            maxLineGap,
        )

        val result = mutableListOf<LineSeg>()
        for (i in 0 until lines.rows()) {
            val line = lines.get(i, 0)
            val p1 = Point(line[0], line[1])
            val p2 = Point(line[2], line[3])
            val dx = p2.x - p1.x
            val dy = p2.y - p1.y
            val length = Math.hypot(dx, dy)
            // Segments shorter than a configured fraction of minLineLength are dropped.
            if (length >= minLineLength * FallbackDetectConfig.HOUGH_MIN_LEN_ACCEPT_FACTOR) {
                result += LineSeg(p1, p2, length, angleOf(p1, p2))
            }
        }
        lines.release()
        // Keeping only the longest segments bounds the nested loops in findBestQuadrilateral,
        // whose work is the product of the four group sizes.
        return result.sortedByDescending { it.length }.take(FallbackDetectConfig.HOUGH_MAX_SEGMENTS)
    }

    private fun findBestQuadrilateral(
        lines: List<LineSeg>,
        width: Int,
        height: Int,
        options: Options,
    ): List<Point>? {
        val frameDiagonal = Math.hypot(width.toDouble(), height.toDouble())
        // groupLinesByAngle returns either four nonempty groups or an empty list, so a size under
        // 4 means grouping failed.
        val groups = groupLinesByAngle(lines)
        if (groups.size < 4) return null

        var bestScore = -1.0
        var bestCorners: List<Point>? = null

        val top = groups[0]
        val right = groups[1]
        val bottom = groups[2]
        val left = groups[3]

        // Every top, right, bottom and left combination is tried. With 20 segments split 5 per
        // group, that is 625 candidate quads.
        for (l1 in top) {
            for (l2 in right) {
                for (l3 in bottom) {
                    for (l4 in left) {
                        val combo = listOf(l1, l2, l3, l4)
                        // Corners come out as top-right, bottom-right, bottom-left, top-left,
                        // because each one is where a side crosses the next side in the list.
                        val corners = computeCorners(combo) ?: continue
                        if (!cornersInsideFrame(corners, width, height)) continue
                        if (!isConvex(corners)) continue

                        val areaRatio = quadAreaRatio(corners, width, height)
                        if (areaRatio < options.minAreaRatio || areaRatio > options.maxAreaRatio) {
                            continue
                        }

                        val score = quadScore(combo, corners, frameDiagonal, areaRatio)
                        // Strict greater keeps the first of several equally scored quads.
                        if (score > bestScore) {
                            bestScore = score
                            bestCorners = corners
                        }
                    }
                }
            }
        }

        return bestCorners
    }

    private fun groupLinesByAngle(lines: List<LineSeg>): List<List<LineSeg>> {
        val horizontal = mutableListOf<LineSeg>()
        val vertical = mutableListOf<LineSeg>()

        for (line in lines) {
            var angle = line.angle
            // Angles are folded into -90 to 90, so a segment and its reverse land in the same
            // group. For example, 170 becomes -10 and goes horizontal, while -100 becomes 80 and
            // goes vertical.
            while (angle < -90) angle += 180
            while (angle >= 90) angle -= 180
            if (abs(angle) < 45) {
                horizontal += line
            } else {
                vertical += line
            }
        }

        if (horizontal.isEmpty() || vertical.isEmpty()) return emptyList()

        // Sorting by midpoint y and halving sends the upper half to top. With an odd count the
        // bottom gets the extra one, so 3 lines split 1 and 2.
        horizontal.sortBy { (it.p1.y + it.p2.y) / 2.0 }
        val topH = horizontal.subList(0, horizontal.size / 2)
        val bottomH = horizontal.subList(horizontal.size / 2, horizontal.size)

        vertical.sortBy { (it.p1.x + it.p2.x) / 2.0 }
        val rightV = vertical.subList(vertical.size / 2, vertical.size)
        val leftV = vertical.subList(0, vertical.size / 2)

        // A single horizontal or vertical segment leaves one half empty, so at least two of each
        // are needed.
        if (topH.isEmpty() || bottomH.isEmpty() || rightV.isEmpty() || leftV.isEmpty()) {
            return emptyList()
        }

        // 顺时针顺序：上、右、下、左
        return listOf(topH, rightV, bottomH, leftV)
    }

    private fun computeCorners(edges: List<LineSeg>): List<Point>? {
        val corners = mutableListOf<Point>()
        for (i in 0 until 4) {
            val l1 = edges[i]
            val l2 = edges[(i + 1) % 4]
            val pt = lineLineIntersection(l1, l2) ?: return null
            corners += pt
        }
        return corners
    }

    private fun lineLineIntersection(l1: LineSeg, l2: LineSeg): Point? {
        val x1 = l1.p1.x
        val y1 = l1.p1.y
        val x2 = l1.p2.x
        val y2 = l1.p2.y
        val x3 = l2.p1.x
        val y3 = l2.p1.y
        val x4 = l2.p2.x
        val y4 = l2.p2.y

        // d is the cross product of the two direction vectors, and a value near zero means
        // parallel lines with no single crossing. The lines are treated as infinite, so the
        // crossing may lie beyond either segment.
        val d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4)
        if (abs(d) < 1e-6) return null

        // Example: (0,0)-(10,0) and (5,-1)-(5,1) give d = 20 and the point (5,0).
        val px = ((x1 * y2 - y1 * x2) * (x3 - x4) - (x1 - x2) * (x3 * y4 - y3 * x4)) / d
        val py = ((x1 * y2 - y1 * x2) * (y3 - y4) - (y1 - y2) * (x3 * y4 - y3 * x4)) / d
        return Point(px, py)
    }

    private fun cornersInsideFrame(corners: List<Point>, width: Int, height: Int): Boolean {
        if (corners.isEmpty()) return true
        for (c in corners) {
            // Allows a 10 px margin outside the frame, so sides extended past the image border can
            // still meet just off the image.
            if (c.x < -10 || c.y < -10 || c.x > width + 10 || c.y > height + 10) {
                return false
            }
        }
        return true
    }

    private fun isConvex(pts: List<Point>): Boolean {
        var sign = 0
        for (i in 0 until 4) {
            val p0 = pts[i]
            val p1 = pts[(i + 1) % 4]
            val p2 = pts[(i + 2) % 4]
            // This is the z of the cross product of consecutive edges. All four signs must match
            // for either winding, and a zero cross counts as negative.
            val cross = (p1.x - p0.x) * (p2.y - p1.y) - (p1.y - p0.y) * (p2.x - p1.x)
            val currentSign = if (cross > 0) 1 else -1
            if (sign != 0 && sign != currentSign) return false
            sign = currentSign
        }
        return true
    }

    private fun quadAreaRatio(corners: List<Point>, width: Int, height: Int): Double {
        val mat = MatOfPoint(*corners.toTypedArray())
        val area = abs(Imgproc.contourArea(mat))
        mat.release()
        // Example: an area of 200000 in a 1000 by 800 frame gives 0.25.
        return area / (width * height)
    }

    private fun quadScore(
        edges: List<LineSeg>,
        corners: List<Point>,
        frameDiagonal: Double,
        areaRatio: Double,
    ): Double {
        // Length adds 40 when the four segments together equal one frame diagonal. Area gives 30
        // at the ideal ratio, less as the ratio drifts, and a negative value beyond 0.5 away.
        // Angle gives up to 30 when neighbouring sides are perpendicular.
        val lengthScore = edges.sumOf { it.length } / frameDiagonal * 40.0
        val areaScore = (1.0 - kotlin.math.abs(areaRatio - FallbackDetectConfig.SCORE_IDEAL_AREA_RATIO) * 2.0) * 30.0

        val angleTarget = 90.0
        var angleScore = 0.0
        for (i in 0 until 4) {
            val angleDiff = angleDiffDeg(edges[i].angle, edges[(i + 1) % 4].angle)
            // Example: sides at 0 and 80 degrees differ by 80, which is 10 away from a right
            // angle, so this adds 1 - 10/90, about 0.89.
            val diff = abs(abs(angleDiff) - angleTarget)
            angleScore += max(0.0, 1.0 - diff / angleTarget)
        }

        return lengthScore + areaScore + (angleScore * 30.0 / 4.0)
    }

    private fun angleDiffDeg(a: Double, b: Double): Double {
        // Returns the acute difference between two line directions, from 0 to 90, so 10 and 170
        // give 20.
        var diff = abs(a - b) % 180.0
        if (diff > 90) diff = 180.0 - diff
        return diff
    }

    // ── 策略 2：形态学 ─────────────────────────────────────────

    private fun detectByMorphology(gray: Mat, width: Int, height: Int, options: Options): DocumentCorners? {
        val binary = Mat()
        // With the inverted output, pixels darker than the local Gaussian mean minus 8 become
        // white. The block size min/15*2+1 is odd and so are both clamp ends: a shorter side of
        // 300 gives 41, and 720 gives 97, clamped to 51.
        Imgproc.adaptiveThreshold(
            gray,
            binary,
            255.0,
            Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
            Imgproc.THRESH_BINARY_INV,
            (min(width, height) / 15 * 2 + 1).coerceIn(15, 51),
            8.0,
        )

        // The kernel is the shorter side divided by 80, clamped to 3 to 15, so 720 gives 9.
        // Closing joins nearby white fragments before contours are found.
        val kernelSize = (min(width, height) / 80).coerceIn(3, 15)
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(kernelSize.toDouble(), kernelSize.toDouble()))
        val closed = Mat()
        Imgproc.morphologyEx(binary, closed, Imgproc.MORPH_CLOSE, kernel)
        binary.release()
        kernel.release()

        val contours = mutableListOf<MatOfPoint>()
        val hierarchy = Mat()
        // RETR_EXTERNAL returns outer outlines only, so regions nested inside the largest outline
        // do not compete with it.
        Imgproc.findContours(closed, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
        closed.release()
        hierarchy.release()

        var largestContour: MatOfPoint? = null
        var largestArea = 0.0

        // Only the running largest contour is kept, and every displaced or smaller one is released
        // at once. Because the test is strict greater, zero-area contours are never chosen and the
        // result stays null.
        for (contour in contours) {
            val area = Imgproc.contourArea(contour)
            if (area > largestArea) {
                largestArea = area
                largestContour?.release()
                largestContour = contour
            } else {
                contour.release()
            }
        }

        if (largestContour == null) return null

        // The ratio uses the contour area, not the area of the quad derived from it afterwards.
        val areaRatio = largestArea / (width * height)
        if (areaRatio < options.minAreaRatio || areaRatio > options.maxAreaRatio) {
            largestContour.release()
            return null
        }

        val contour2f = MatOfPoint2f(*largestContour.toArray())
        val perimeter = Imgproc.arcLength(contour2f, true)
        // The tolerance is 2% of the perimeter, so a 2000 px outline gets 40 px and small bumps
        // collapse into straight sides.
        val epsilon = perimeter * 0.02
        val approx = MatOfPoint2f()
        Imgproc.approxPolyDP(contour2f, approx, epsilon, true)
        largestContour.release()
        contour2f.release()

        val corners = extractQuadFromApprox(approx, width, height, options)
        approx.release()
        return corners
    }

    private fun extractQuadFromApprox(approx: MatOfPoint2f, width: Int, height: Int, options: Options): DocumentCorners? {
        val points = approx.toList()
        // Four vertices are used directly if they are convex. More than four fall back to extreme
        // points at lower confidence, and fewer than four return null.
        if (points.size == 4) {
            if (!isConvex(points)) return null
            return ImageUtils.normalizeCorners(points, width, height).withConfidence(0.2f)
        }

        if (points.size > 4) {
            val quad = findFourExtremePoints(points) ?: return null
            return ImageUtils.normalizeCorners(quad, width, height).withConfidence(0.15f)
        }

        return null
    }

    private fun findFourExtremePoints(points: List<Point>): List<Point>? {
        if (points.isEmpty()) return null
        // Extremes of x+y and x-y pick the points nearest each image corner. For the square (0,0),
        // (10,0), (10,10), (0,10), they return those four in that order.
        val topLeft = points.minByOrNull { it.x + it.y } ?: return null
        val topRight = points.maxByOrNull { it.x - it.y } ?: return null
        val bottomRight = points.maxByOrNull { it.x + it.y } ?: return null
        val bottomLeft = points.minByOrNull { it.x - it.y } ?: return null

        val corners = listOf(topLeft, topRight, bottomRight, bottomLeft)
        if (!isConvex(corners)) return null
        return corners
    }

    // ── 策略 3：亮度阈值 ───────────────────────────────────────

    private fun detectByBrightness(gray: Mat, width: Int, height: Int, options: Options): DocumentCorners? {
        val otsu = Mat()
        // With THRESH_OTSU the 0.0 threshold is ignored and OpenCV picks one from the histogram.
        // Inverted here and again below, so bright paper ends white for the contour search.
        Imgproc.threshold(gray, otsu, 0.0, 255.0, Imgproc.THRESH_BINARY_INV or Imgproc.THRESH_OTSU)

        val inverted = Mat()
        Core.bitwise_not(otsu, inverted)
        otsu.release()

        // The kernel is the shorter side divided by 60, clamped to 5 to 21, so 720 gives 12, which
        // is larger than the morphology strategy's 9.
        val kernelSize = (min(width, height) / 60).coerceIn(5, 21)
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(kernelSize.toDouble(), kernelSize.toDouble()))
        val closed = Mat()
        Imgproc.morphologyEx(inverted, closed, Imgproc.MORPH_CLOSE, kernel)
        inverted.release()
        kernel.release()

        val contours = mutableListOf<MatOfPoint>()
        val hierarchy = Mat()
        Imgproc.findContours(closed, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
        closed.release()
        hierarchy.release()

        var largestContour: MatOfPoint? = null
        var largestArea = 0.0

        for (contour in contours) {
            val area = Imgproc.contourArea(contour)
            if (area > largestArea) {
                largestArea = area
                largestContour?.release()
                largestContour = contour
            } else {
                contour.release()
            }
        }

        if (largestContour == null) return null

        val areaRatio = largestArea / (width * height)
        if (areaRatio < options.minAreaRatio || areaRatio > options.maxAreaRatio) {
            largestContour.release()
            return null
        }

        val contour2f = MatOfPoint2f(*largestContour.toArray())
        val perimeter = Imgproc.arcLength(contour2f, true)
        val epsilon = perimeter * 0.02
        val approx = MatOfPoint2f()
        Imgproc.approxPolyDP(contour2f, approx, epsilon, true)
        largestContour.release()
        contour2f.release()

        // Uses the same extractQuadFromApprox, so brightness results carry the same 0.2 or 0.15
        // confidence as morphology ones.
        val corners = extractQuadFromApprox(approx, width, height, options)
        approx.release()
        return corners
    }

    // ── 工具函数 ─────────────────────────────────────────────────

    private fun prepareGray(source: Mat): Mat {
        val gray = Mat()
        // Four channels are read as BGRA and three as BGR, and any other count is copied
        // unchanged. The caller receives a new Mat in every case and must release it.
        when (source.channels()) {
            4 -> Imgproc.cvtColor(source, gray, Imgproc.COLOR_BGRA2GRAY)
            3 -> Imgproc.cvtColor(source, gray, Imgproc.COLOR_BGR2GRAY)
            1 -> source.copyTo(gray)
            else -> source.copyTo(gray)
        }
        return gray
    }

    /**
     * Image y grows downward, so a segment pointing down and to the right has a positive angle.
     */
    private fun angleOf(p1: Point, p2: Point): Double =
        Math.toDegrees(kotlin.math.atan2(p2.y - p1.y, p2.x - p1.x))
}
