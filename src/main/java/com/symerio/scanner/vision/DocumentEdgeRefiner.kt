/*
 * Moves four rough document corners onto nearby image edges and returns the better of up to two
 * candidate quads. The first candidate looks for the strongest gradient across each rough edge,
 * fits a line through each edge's points, intersects the lines and sharpens the corners with
 * cornerSubPix. The second runs Canny and probabilistic Hough inside a box around the quad and
 * matches segments to rough edges by angle. A candidate is kept only if it is convex, its corners
 * do not move too far, its area stays close to the rough area and its angles are plausible;
 * refinementScore then picks the winner. The per-mode Options set sampling density and limits, and
 * refineInternal creates and releases the shared gray and gradient Mats.
 */
package com.symerio.scanner.vision

import android.util.Log
import com.symerio.scanner.model.DocumentCorners
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.hypot
import kotlin.math.roundToInt
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.TermCriteria
import org.opencv.imgproc.Imgproc

/**
 * Refines rough corners by snapping each edge toward stronger image gradients (line intersection +
 * cornerSubPix) and by Hough line detection, keeping the better-scoring candidate.
 *
 * Never throws: on failure returns [rough] corners unchanged.
 */
object DocumentEdgeRefiner {

    private const val TAG = "DocEdgeRefiner"

    /**
     * Chooses which EdgeRefineConfig constant set optionsFor reads; Preview is further split by
     * the heavyPreview flag.
     */
    enum class Mode {
        Preview,
        Capture
    }

    /**
     * rough is in normalized units that denormalizeOrdered multiplies by imageWidth and
     * imageHeight. The result is normalized the same way and carries rough's confidence.
     */
    fun refine(
        source: Mat,
        rough: DocumentCorners,
        imageWidth: Int,
        imageHeight: Int,
        mode: Mode = Mode.Preview,
        /** Optional edge band mask (GRAY8); samples below 64 are ignored. */
        edgeBandMask: Mat? = null,
        heavyPreview: Boolean = false,
        geometryTuning: GeometryTuning? = null,
    ): DocumentCorners {
        return try {
            refineInternal(
                source = source,
                rough = rough,
                imageWidth = imageWidth,
                imageHeight = imageHeight,
                mode = mode,
                edgeBandMask = edgeBandMask,
                heavyPreview = heavyPreview,
                geometryTuning = geometryTuning,
            )
        } catch (t: Throwable) {
            // Any Throwable is caught here, including OpenCV errors and the non-null assertion in
            // fillMissingLines, and it is logged with its stack trace.
            Log.w(TAG, "refine failed, keeping rough corners: ${t.message}", t)
            rough
        }
    }

    /**
     * Settings for one call. The search radius is a factor of the image's short side, clamped to
     * the pixel bounds. minEdgePoints applies to each edge. maxCornerShiftRatio is relative to the
     * frame diagonal. The three Hough scales multiply thresholds that are otherwise derived from
     * the config.
     */
    private data class Options(
        val samplesPerEdge: Int,
        val searchRadiusFactor: Double,
        val minSearchRadiusPx: Double,
        val maxSearchRadiusPx: Double,
        val minEdgePoints: Int,
        val maxCornerShiftRatio: Double,
        val houghCannyScale: Double,
        val houghThresholdScale: Double,
        val houghMinLineScale: Double,
    )

    /**
     * When tuning is null, every scale is 1.0. edgeSearchScale multiplies the radius factor and
     * the radius cap but not the floor. For example, with a scale of 2 the radius grows only until
     * it hits the doubled cap, while small images still use the same minimum.
     */
    private fun optionsFor(mode: Mode, heavyPreview: Boolean = false, tuning: GeometryTuning? = null): Options {
        val edgeSearchScale = tuning?.edgeSearchScale ?: 1.0
        val edgeShiftScale = tuning?.edgeShiftScale ?: 1.0
        val houghCannyScale = tuning?.houghCannyScale ?: 1.0
        val houghThresholdScale = tuning?.houghThresholdScale ?: 1.0
        val houghMinLineScale = tuning?.houghMinLineScale ?: 1.0
        return when (mode) {
            Mode.Preview -> {
                if (heavyPreview) {
                    Options(
                        samplesPerEdge = EdgeRefineConfig.PREVIEW_HEAVY_SAMPLES_PER_EDGE,
                        searchRadiusFactor = EdgeRefineConfig.PREVIEW_HEAVY_SEARCH_RADIUS_FACTOR * edgeSearchScale,
                        minSearchRadiusPx = EdgeRefineConfig.PREVIEW_HEAVY_MIN_SEARCH_RADIUS_PX,
                        maxSearchRadiusPx = EdgeRefineConfig.PREVIEW_HEAVY_MAX_SEARCH_RADIUS_PX * edgeSearchScale,
                        minEdgePoints = EdgeRefineConfig.PREVIEW_HEAVY_MIN_EDGE_POINTS,
                        maxCornerShiftRatio = EdgeRefineConfig.PREVIEW_HEAVY_MAX_CORNER_SHIFT_RATIO * edgeShiftScale,
                        houghCannyScale = houghCannyScale,
                        houghThresholdScale = houghThresholdScale,
                        houghMinLineScale = houghMinLineScale,
                    )
                } else {
                    Options(
                        samplesPerEdge = EdgeRefineConfig.PREVIEW_SAMPLES_PER_EDGE,
                        searchRadiusFactor = EdgeRefineConfig.PREVIEW_SEARCH_RADIUS_FACTOR * edgeSearchScale,
                        minSearchRadiusPx = EdgeRefineConfig.PREVIEW_MIN_SEARCH_RADIUS_PX,
                        maxSearchRadiusPx = EdgeRefineConfig.PREVIEW_MAX_SEARCH_RADIUS_PX * edgeSearchScale,
                        minEdgePoints = EdgeRefineConfig.PREVIEW_MIN_EDGE_POINTS,
                        maxCornerShiftRatio = EdgeRefineConfig.PREVIEW_MAX_CORNER_SHIFT_RATIO * edgeShiftScale,
                        houghCannyScale = houghCannyScale,
                        houghThresholdScale = houghThresholdScale,
                        houghMinLineScale = houghMinLineScale,
                    )
                }
            }
            Mode.Capture -> Options(
                samplesPerEdge = EdgeRefineConfig.CAPTURE_SAMPLES_PER_EDGE,
                searchRadiusFactor = EdgeRefineConfig.CAPTURE_SEARCH_RADIUS_FACTOR * edgeSearchScale,
                minSearchRadiusPx = EdgeRefineConfig.CAPTURE_MIN_SEARCH_RADIUS_PX,
                maxSearchRadiusPx = EdgeRefineConfig.CAPTURE_MAX_SEARCH_RADIUS_PX * edgeSearchScale,
                minEdgePoints = EdgeRefineConfig.CAPTURE_MIN_EDGE_POINTS,
                maxCornerShiftRatio = EdgeRefineConfig.CAPTURE_MAX_CORNER_SHIFT_RATIO * edgeShiftScale,
                houghCannyScale = houghCannyScale,
                houghThresholdScale = houghThresholdScale,
                houghMinLineScale = houghMinLineScale,
            )
        }
    }

    private fun refineInternal(
        source: Mat,
        rough: DocumentCorners,
        imageWidth: Int,
        imageHeight: Int,
        mode: Mode,
        edgeBandMask: Mat?,
        heavyPreview: Boolean,
        geometryTuning: GeometryTuning?,
    ): DocumentCorners {
        // An empty source or a non-positive size returns rough unchanged, so no Mat is allocated.
        if (source.empty() || imageWidth <= 0 || imageHeight <= 0) return rough
        val opts = optionsFor(mode, heavyPreview, geometryTuning)

        // CornerOrdering puts the points in a fixed order, so index i means the same corner in
        // every helper below, and edge i always runs from corner i to corner i+1.
        val ordered = denormalizeOrdered(rough, imageWidth, imageHeight)
        // If the rough quad's share of the frame area is outside the detection range, refinement
        // is skipped entirely.
        if (!isRoughQuadValid(ordered, imageWidth, imageHeight)) return rough

        // gray is the CLAHE-enhanced, blurred image. Both candidates read it, and the nested
        // finally blocks release it and gradMag on every exit path, including the early returns.
        val gray = prepareGray(source)
        try {
            val gradMag = gradientMagnitude(gray)
            try {
                val shortSide = minOf(imageWidth, imageHeight).toDouble()
                // Example: a 1080 px short side with a factor of 0.03 gives 32.4 px, which is then
                // clamped into [minSearchRadiusPx, maxSearchRadiusPx].
                val searchRadius = (shortSide * opts.searchRadiusFactor)
                    .coerceIn(opts.minSearchRadiusPx, opts.maxSearchRadiusPx)

                // The two methods run independently; each adds a candidate only if it passes its
                // own validation.
                val candidates = buildList {
                    refineByGradientSnap(ordered, gradMag, gray, searchRadius, opts, imageWidth, imageHeight, edgeBandMask)
                        ?.let { add(it) }
                    refineByHoughLines(
                        gray = gray,
                        ordered = ordered,
                        imageWidth = imageWidth,
                        imageHeight = imageHeight,
                        edgeBandMask = edgeBandMask,
                        opts = opts,
                    )?.let { add(it) }
                }
                if (candidates.isEmpty()) return rough

                // Both candidates are scored against the same rough quad. On a tie, maxBy keeps
                // the first element, which is the gradient-snap result.
                val best = candidates.maxBy { candidate ->
                    refinementScore(
                        corners = candidate,
                        rough = rough,
                        width = imageWidth,
                        height = imageHeight,
                        edgeBandMask = edgeBandMask,
                    )
                }
                return best.withConfidence(rough.confidence)
            } finally {
                gradMag.release()
            }
        } finally {
            gray.release()
        }
    }

    /**
     * Returns null as soon as any edge has too few supporting points, any line fit fails, two
     * adjacent lines are parallel, or the final quad fails isRefinedQuadValid.
     */
    private fun refineByGradientSnap(
        ordered: List<Point>,
        gradMag: Mat,
        gray: Mat,
        searchRadius: Double,
        opts: Options,
        imageWidth: Int,
        imageHeight: Int,
        edgeBandMask: Mat?,
    ): DocumentCorners? {
        // The vertex average is used only to orient each edge normal away from the quad's inside.
        val centroid = quadCentroid(ordered)
        val edgeSupports = mutableListOf<List<Point>>()
        for (i in 0 until 4) {
            val p0 = ordered[i]
            val p1 = ordered[(i + 1) % 4]
            val normal = outwardNormal(p0, p1, centroid)
            val samples = sampleEdgeByGradient(
                gradMag = gradMag,
                p0 = p0,
                p1 = p1,
                normal = normal,
                count = opts.samplesPerEdge,
                searchRadius = searchRadius,
                edgeBandMask = edgeBandMask,
            )
            // A single weak edge rejects the whole gradient candidate. Edges are never mixed with
            // rough lines here, unlike in the Hough path.
            if (samples.size < opts.minEdgePoints) return null
            edgeSupports.add(samples)
        }

        val lines = edgeSupports.map { fitLineRobust(it) }
        if (lines.any { it == null }) return null
        val nonNullLines = lines.filterNotNull()

        val intersected = intersectLines(nonNullLines) ?: return null
        // Runs on the enhanced gray image, not on gradMag, and may return clamped points without
        // sub-pixel refinement when they lie near the border.
        val subPixel = subPixelRefine(gray, intersected)
        val clamped = clampToFrame(subPixel, imageWidth, imageHeight)
        // The check compares clamped corners with ordered corners index by index; this works
        // because intersectLines keeps corner i aligned with rough corner i.
        if (!isRefinedQuadValid(clamped, ordered, imageWidth, imageHeight, opts)) return null

        return clamped
            .let { CornerOrdering.order(it) }
            .let { ImageUtils.normalizeCorners(it, imageWidth, imageHeight) }
    }

    /**
     * p is a point on the line and d its direction. distanceToLine divides by d's length, so d
     * does not need to be unit length.
     */
    private data class Line(val p: Point, val d: Point)

    /**
     * The caller owns the returned Mat. CLAHE (clip limit 2, 8x8 tiles) evens out local contrast
     * before a 3x3 Gaussian blur. Each intermediate Mat is released as soon as the next one
     * exists.
     */
    private fun prepareGray(source: Mat): Mat {
        val gray = Mat()
        when (source.channels()) {
            1 -> source.copyTo(gray)
            3 -> Imgproc.cvtColor(source, gray, Imgproc.COLOR_BGR2GRAY)
            4 -> Imgproc.cvtColor(source, gray, Imgproc.COLOR_BGRA2GRAY)
            else -> Imgproc.cvtColor(source, gray, Imgproc.COLOR_BGR2GRAY)
        }
        val clahe = Imgproc.createCLAHE(2.0, org.opencv.core.Size(8.0, 8.0))
        val enhanced = Mat()
        clahe.apply(gray, enhanced)
        gray.release()
        val blurred = Mat()
        Imgproc.GaussianBlur(enhanced, blurred, org.opencv.core.Size(3.0, 3.0), 0.0)
        enhanced.release()
        return blurred
    }

    /**
     * Sobel derivatives in float are combined into a magnitude and then min-max stretched to 8-bit
     * 0..255. Sample values are therefore relative to the strongest gradient in this frame, not
     * absolute.
     */
    private fun gradientMagnitude(gray: Mat): Mat {
        val gx = Mat()
        val gy = Mat()
        Imgproc.Sobel(gray, gx, CvType.CV_32F, 1, 0, 3)
        Imgproc.Sobel(gray, gy, CvType.CV_32F, 0, 1, 3)
        val mag = Mat()
        Core.magnitude(gx, gy, mag)
        gx.release()
        gy.release()
        val norm = Mat()
        Core.normalize(mag, norm, 0.0, 255.0, Core.NORM_MINMAX, CvType.CV_8U)
        mag.release()
        return norm
    }

    /**
     * Walks count evenly spaced base points along the edge. At each one it probes along the normal
     * and keeps the probe with the highest bilinear gradient. The result has at most count points
     * and is shorter when probes are masked out or off-frame.
     */
    private fun sampleEdgeByGradient(
        gradMag: Mat,
        p0: Point,
        p1: Point,
        normal: Point,
        count: Int,
        searchRadius: Double,
        edgeBandMask: Mat?,
    ): List<Point> {
        val points = mutableListOf<Point>()
        // At least two steps, so t covers both endpoints. For example, count 5 gives t = 0, 0.25,
        // 0.5, 0.75, 1.
        val steps = maxOf(2, count)
        for (s in 0 until steps) {
            val t = s.toDouble() / (steps - 1)
            val bx = p0.x + (p1.x - p0.x) * t
            val by = p0.y + (p1.y - p0.y) * t

            var bestPoint: Point? = null
            var bestScore = -1.0
            // Example: a 20 px radius gives 10 steps, so k runs from -10 to 10 and makes 21 probes
            // 2 px apart over ±20 px. A 4 px radius rounds to 2 and is raised to 3, so probes fall
            // about 1.33 px apart.
            val stripSteps = maxOf(3, (searchRadius / 2.0).roundToInt())
            // k starts on the negative side, which is inward because the normal points outward.
            // Since only a strictly greater g replaces the best, equal gradients favour the
            // innermost probe.
            for (k in -stripSteps..stripSteps) {
                val dist = searchRadius * k / stripSteps.toDouble()
                val px = bx + normal.x * dist
                val py = by + normal.y * dist
                if (edgeBandMask != null && SegmentationEdgeBand.sampleMask(edgeBandMask, px, py) < EdgeRefineConfig.EDGE_BAND_SAMPLE_THRESHOLD) {
                    continue
                }
                // Off-frame probes return -1.0, which never beats the initial bestScore of -1.0,
                // so they cannot be chosen.
                val g = sampleBilinear(gradMag, px, py)
                if (g > bestScore) {
                    bestScore = g
                    bestPoint = Point(px, py)
                }
            }
            // If every probe was masked or off-frame, bestPoint stays null and this base point
            // adds nothing.
            if (bestPoint != null && bestScore >= 0.0) {
                points.add(bestPoint)
            }
        }
        return points
    }

    private fun sampleBilinear(mat: Mat, x: Double, y: Double): Double {
        // The bounds stop one short of the last column and row so that x0 + 1 and y0 + 1 are
        // valid. Example: x = 10.25, y = 4.5 mixes pixels (10..11, 4..5) with x weights 0.75/0.25
        // and y weights 0.5/0.5.
        if (x < 0 || y < 0 || x >= mat.cols() - 1 || y >= mat.rows() - 1) return -1.0
        val x0 = x.toInt()
        val y0 = y.toInt()
        val dx = x - x0
        val dy = y - y0
        val v00 = mat.get(y0, x0)[0]
        val v10 = mat.get(y0, x0 + 1)[0]
        val v01 = mat.get(y0 + 1, x0)[0]
        val v11 = mat.get(y0 + 1, x0 + 1)[0]
        return (v00 * (1 - dx) + v10 * dx) * (1 - dy) +
            (v01 * (1 - dx) + v11 * dx) * dy
    }

    /**
     * Least-squares (DIST_L2) fit. OpenCV returns a 4x1 result ordered as direction (vx, vy) and
     * then a point (x0, y0).
     */
    private fun fitLine(points: List<Point>): Line? {
        if (points.size < 2) return null
        val mat = MatOfPoint2f(*points.toTypedArray())
        val lineMat = Mat()
        Imgproc.fitLine(mat, lineMat, Imgproc.DIST_L2, 0.0, 0.01, 0.01)
        mat.release()
        val vx = lineMat.get(0, 0)[0]
        val vy = lineMat.get(1, 0)[0]
        val px = lineMat.get(2, 0)[0]
        val py = lineMat.get(3, 0)[0]
        lineMat.release()
        return Line(p = Point(px, py), d = Point(vx, vy))
    }

    /**
     * Makes two trimming passes, each dropping points farther than max(3, 2.5 × median distance)
     * and refitting. Example: distances [0.5, 1, 1.2, 2, 9] have median 1.2, so the threshold is 3
     * and the point at 9 is removed. If a pass would leave fewer than 2 points, that pass keeps
     * the previous line.
     */
    private fun fitLineRobust(points: List<Point>): Line? {
        var line = fitLine(points) ?: return null
        repeat(2) {
            val distances = points.map { distanceToLine(it, line) }
            // For an even count this takes the upper of the two middle values.
            val median = distances.sorted()[distances.size / 2]
            val threshold = maxOf(3.0, median * 2.5)
            val inliers = points.filter { distanceToLine(it, line) <= threshold }
            if (inliers.size < 2) return@repeat
            line = fitLine(inliers) ?: return@repeat
        }
        return line
    }

    private fun distanceToLine(point: Point, line: Line): Double {
        val ux = line.d.x
        val uy = line.d.y
        val vx = point.x - line.p.x
        val vy = point.y - line.p.y
        val cross = ux * vy - uy * vx
        // The magnitude of the 2D cross product divided by the direction length is the
        // perpendicular distance; the 1e-6 floor avoids dividing by zero.
        return abs(cross) / hypot(ux, uy).coerceAtLeast(1e-6)
    }

    /**
     * Needs exactly four lines ordered by edge. Returns null if any adjacent pair is parallel, so
     * no partial quad is produced.
     */
    private fun intersectLines(lines: List<Line>): List<Point>? {
        if (lines.size != 4) return null
        val points = mutableListOf<Point>()
        for (i in 0 until 4) {
            // Corner i closes edge i - 1 and opens edge i, so it lines up with the rough corner i.
            val l1 = lines[(i + 3) % 4]
            val l2 = lines[i]
            val pt = lineIntersection(l1, l2) ?: return null
            points.add(pt)
        }
        return points
    }

    /**
     * Uses the two-point determinant form, with each line represented by p and p + d. A near-zero
     * denominator means the lines are parallel or degenerate.
     */
    private fun lineIntersection(l1: Line, l2: Line): Point? {
        val x1 = l1.p.x
        val y1 = l1.p.y
        val x2 = l1.p.x + l1.d.x
        val y2 = l1.p.y + l1.d.y
        val x3 = l2.p.x
        val y3 = l2.p.y
        val x4 = l2.p.x + l2.d.x
        val y4 = l2.p.y + l2.d.y
        val den = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4)
        if (abs(den) < 1e-6) return null
        val px = ((x1 * y2 - y1 * x2) * (x3 - x4) - (x1 - x2) * (x3 * y4 - y3 * x4)) / den
        val py = ((x1 * y2 - y1 * x2) * (y3 - y4) - (y1 - y2) * (x3 * y4 - y3 * x4)) / den
        return Point(px, py)
    }

    /**
     * A 5x5 half window means cornerSubPix searches an 11x11 area. The 6 px margin keeps that area
     * inside the image.
     */
    private fun subPixelRefine(gray: Mat, corners: List<Point>): List<Point> {
        val maxX = gray.cols() - 1.0
        val maxY = gray.rows() - 1.0
        val safeMargin = 6.0
        // The image is too small to hold the margin on both sides, so the corners are returned as
        // given.
        if (maxX - safeMargin <= safeMargin || maxY - safeMargin <= safeMargin) return corners

        val safePoints = corners.map { p ->
            Point(p.x.coerceIn(safeMargin, maxX - safeMargin), p.y.coerceIn(safeMargin, maxY - safeMargin))
        }
        // The check uses strict inequalities, so any point that was clamped onto the margin fails
        // it. In that case the clamped points are returned without cornerSubPix, which means
        // corners near the border are never sub-pixel refined.
        val inSafe = safePoints.all { p ->
            p.x > safeMargin && p.y > safeMargin && p.x < maxX - safeMargin && p.y < maxY - safeMargin
        }
        if (!inSafe) return safePoints

        return try {
            val cornersMat = MatOfPoint2f(*safePoints.toTypedArray())
            val winSize = org.opencv.core.Size(5.0, 5.0)
            val zeroZone = org.opencv.core.Size(-1.0, -1.0)
            // Stops after 20 iterations or once a corner moves less than 0.01 px.
            val criteria = TermCriteria(
                TermCriteria.EPS + TermCriteria.MAX_ITER,
                20,
                0.01,
            )
            // Refines the points in cornersMat in place; the result is read back from the same
            // Mat.
            Imgproc.cornerSubPix(gray, cornersMat, winSize, zeroZone, criteria)
            val refined = cornersMat.toArray().toList()
            cornersMat.release()
            refined
        } catch (t: Throwable) {
            Log.w(TAG, "cornerSubPix skipped: ${t.message}")
            safePoints
        }
    }

    /**
     * Example: for edge (0,0)→(10,0) with the centroid at (5,5), the perpendicular is (0,1). Its
     * dot product with the midpoint-to-centroid vector is 5 > 0, so it is flipped to (0,-1),
     * pointing away from the quad.
     */
    private fun outwardNormal(p0: Point, p1: Point, centroid: Point): Point {
        val ex = p1.x - p0.x
        val ey = p1.y - p0.y
        val len = hypot(ex, ey).coerceAtLeast(1e-6)
        // Edge normal (perpendicular)
        var nx = -ey / len
        var ny = ex / len
        val mx = (p0.x + p1.x) / 2.0
        val my = (p0.y + p1.y) / 2.0
        val toCenter = (centroid.x - mx) * nx + (centroid.y - my) * ny
        if (toCenter > 0) {
            nx = -nx
            ny = -ny
        }
        return Point(nx, ny)
    }

    private fun quadCentroid(points: List<Point>): Point {
        var sx = 0.0
        var sy = 0.0
        for (p in points) {
            sx += p.x
            sy += p.y
        }
        return Point(sx / points.size, sy / points.size)
    }

    /**
     * A rough edge with its directed angle in radians; angleDiff compares such angles without
     * regard to direction.
     */
    private data class EdgeRef(val p0: Point, val p1: Point, val angle: Double)
    private data class Segment(val p1: Point, val p2: Point, val angle: Double, val length: Double)

    /**
     * Returns null when Hough finds fewer than four segments, when fewer than three edges get a
     * matching segment, or when the resulting quad fails validation. Up to one unmatched edge is
     * replaced with its rough edge.
     */
    private fun refineByHoughLines(
        gray: Mat,
        ordered: List<Point>,
        imageWidth: Int,
        imageHeight: Int,
        edgeBandMask: Mat?,
        opts: Options,
    ): DocumentCorners? {
        val roi = expandedRoi(ordered, imageWidth, imageHeight, marginFactor = EdgeRefineConfig.HOUGH_ROI_MARGIN_FACTOR)
        /**
         * submat is a view into gray, so no pixels are copied. Releasing roiGray frees only the
         * header.
         */
        val roiGray = gray.submat(roi)
        val blurred = Mat()
        Imgproc.GaussianBlur(roiGray, blurred, org.opencv.core.Size(3.0, 3.0), 0.0)
        val edges = Mat()
        val meanIntensity = Core.mean(blurred).`val`[0]
        /**
         * Both thresholds follow the ROI's mean brightness. The low floor is scaled by
         * houghCannyScale too, and the high threshold is capped at 255.
         */
        val low = maxOf(EdgeRefineConfig.HOUGH_CANNY_LOW_FLOOR, meanIntensity * EdgeRefineConfig.HOUGH_CANNY_LOW_MEAN_FACTOR) * opts.houghCannyScale
        val high = minOf(255.0, meanIntensity * EdgeRefineConfig.HOUGH_CANNY_HIGH_MEAN_FACTOR * opts.houghCannyScale)
        Imgproc.Canny(blurred, edges, low, high)
        val lines = Mat()
        /**
         * The vote threshold and the minimum length and maximum gap below all scale with the ROI's
         * shorter side. The threshold is then clamped to the config bounds.
         */
        val houghThreshold = (minOf(roi.width, roi.height) * EdgeRefineConfig.HOUGH_THRESHOLD_FACTOR * opts.houghThresholdScale)
            .roundToInt()
            .coerceIn(EdgeRefineConfig.HOUGH_THRESHOLD_MIN, EdgeRefineConfig.HOUGH_THRESHOLD_MAX)
        val minLineLength = minOf(roi.width, roi.height) * EdgeRefineConfig.HOUGH_MIN_LINE_LEN_FACTOR * opts.houghMinLineScale
        /**
         * Uses a 1 px distance resolution and a 1° angle resolution.
         */
        Imgproc.HoughLinesP(
            edges,
            lines,
            1.0,
            Math.PI / 180.0,
            houghThreshold,
            minLineLength,
            minOf(roi.width, roi.height) * EdgeRefineConfig.HOUGH_MAX_GAP_FACTOR,
        )
        /**
         * This early return must release the Mats itself, because they are not covered by a
         * finally block.
         */
        if (lines.rows() < 4) {
            roiGray.release()
            blurred.release()
            edges.release()
            lines.release()
            return null
        }

        val rough = (0 until 4).map { i ->
            val a = ordered[i]
            val b = ordered[(i + 1) % 4]
            EdgeRef(a, b, angleOf(a, b))
        }

        val segments = mutableListOf<Segment>()
        for (row in 0 until lines.rows()) {
            val data = lines.get(row, 0)
            // HoughLinesP gives coordinates relative to the ROI; adding the ROI origin moves them
            // back to full-image pixels.
            val x1 = data[0] + roi.x
            val y1 = data[1] + roi.y
            val x2 = data[2] + roi.x
            val y2 = data[3] + roi.y
            val p1 = Point(x1, y1)
            val p2 = Point(x2, y2)
            val len = hypot(p2.x - p1.x, p2.y - p1.y)
            // Segments shorter than 8 px are dropped before matching.
            if (len < 8.0) continue
            segments.add(Segment(p1, p2, angleOf(p1, p2), len))
        }

        /**
         * For each rough edge, keeps segments within 22° of it and, when a mask is given, whose
         * midpoint lies on the band, then takes the top segmentScore. Fitting through the two
         * endpoints gives the line through them; both distances are zero, so trimming removes
         * nothing.
         */
        val refinedLines = rough.map { edgeRef ->
            val best = segments
                .filter { angleDiff(it.angle, edgeRef.angle) < Math.toRadians(22.0) }
                .filter { segment ->
                    if (edgeBandMask == null) true
                    else segmentNearMaskBand(segment, edgeBandMask)
                }
                .maxByOrNull { segmentScore(it, edgeRef, roi) }
            best?.let { fitLineRobust(listOf(it.p1, it.p2)) }
        }

        roiGray.release()
        blurred.release()
        edges.release()
        lines.release()

        /**
         * At most one edge may be missing; fillMissingLines replaces it with the rough edge.
         */
        if (refinedLines.count { it != null } < 3) return null
        val filled = fillMissingLines(refinedLines, ordered)
        val intersected = intersectLines(filled) ?: return null
        val clamped = clampToFrame(intersected, imageWidth, imageHeight)
        if (!isRefinedQuadValid(clamped, ordered, imageWidth, imageHeight, opts)) return null
        return clamped
            .let { CornerOrdering.order(it) }
            .let { ImageUtils.normalizeCorners(it, imageWidth, imageHeight) }
    }

    /**
     * Score = length × (0.6 + 0.4 × locality). Example: a 200 px segment whose midpoint matches
     * the rough midpoint scores 200; one a full ROI diagonal away scores 120. Length therefore
     * dominates.
     */
    private fun segmentScore(segment: Segment, rough: EdgeRef, roi: Rect): Double {
        val mid = Point((segment.p1.x + segment.p2.x) / 2.0, (segment.p1.y + segment.p2.y) / 2.0)
        val roughMid = Point((rough.p0.x + rough.p1.x) / 2.0, (rough.p0.y + rough.p1.y) / 2.0)
        val dist = hypot(mid.x - roughMid.x, mid.y - roughMid.y)
        val roiDiag = hypot(roi.width.toDouble(), roi.height.toDouble())
        val locality = 1.0 - (dist / roiDiag).coerceIn(0.0, 1.0)
        return segment.length * (locality * 0.4 + 0.6)
    }

    /**
     * A missing line becomes the line through its rough edge's corners. Two points always meet
     * fitLine's size check, so the non-null assertion holds.
     */
    private fun fillMissingLines(lines: List<Line?>, ordered: List<Point>): List<Line> {
        return lines.mapIndexed { index, line ->
            line ?: run {
                val a = ordered[index]
                val b = ordered[(index + 1) % 4]
                fitLine(listOf(a, b))!!
            }
        }
    }

    /**
     * Higher is better. Candidates share the same rough quad, so only corner drift and the mask
     * bonus separate them.
     */
    fun refinementScore(
        corners: DocumentCorners,
        rough: DocumentCorners,
        width: Int,
        height: Int,
        edgeBandMask: Mat? = null,
    ): Double {
        val alignment = edgeAlignmentScore(corners, rough, width, height)
        val maskBonus = maskBoundaryBonus(corners, width, height, edgeBandMask)
        return alignment + maskBonus
    }

    /**
     * Adds up the rough edge lengths and subtracts 0.35 × each corner's drift. The length sum is
     * the same for every candidate, so in effect this penalizes drift: 20 px of total movement
     * costs 7 points.
     */
    private fun edgeAlignmentScore(
        corners: DocumentCorners,
        rough: DocumentCorners,
        width: Int,
        height: Int,
    ): Double {
        // Both sets of points are reordered by CornerOrdering, so refined[i] is compared with
        // base[i] under the same ordering.
        val refined = denormalizeOrdered(corners, width, height)
        val base = denormalizeOrdered(rough, width, height)
        var score = 0.0
        for (i in 0 until 4) {
            val a0 = base[i]
            val a1 = base[(i + 1) % 4]
            val b0 = refined[i]
            val baseLen = hypot(a1.x - a0.x, a1.y - a0.y)
            val drift = hypot(b0.x - a0.x, b0.y - a0.y)
            score = score + baseLen - drift * 0.35
        }
        return score
    }

    /**
     * For each edge, samples the mask at its midpoint and its start corner, divides each by 255
     * and doubles the sum. For an 8-bit mask that gives 0 to 16, which offsets about 46 px of
     * drift in edgeAlignmentScore.
     */
    private fun maskBoundaryBonus(
        corners: DocumentCorners,
        width: Int,
        height: Int,
        edgeBandMask: Mat?,
    ): Double {
        // Without a usable mask, the score depends only on alignment.
        if (edgeBandMask == null || edgeBandMask.empty()) return 0.0
        val points = denormalizeOrdered(corners, width, height)
        var bonus = 0.0
        for (i in 0 until 4) {
            val a = points[i]
            val b = points[(i + 1) % 4]
            val midX = (a.x + b.x) / 2.0
            val midY = (a.y + b.y) / 2.0
            bonus += SegmentationEdgeBand.sampleMask(edgeBandMask, midX, midY) / 255.0
            bonus += SegmentationEdgeBand.sampleMask(edgeBandMask, a.x, a.y) / 255.0
        }
        return bonus * 2.0
    }

    /**
     * Only the segment's midpoint is tested, so a segment may extend well past the band.
     */
    private fun segmentNearMaskBand(segment: Segment, edgeBandMask: Mat): Boolean {
        val mid = Point((segment.p1.x + segment.p2.x) / 2.0, (segment.p1.y + segment.p2.y) / 2.0)
        return SegmentationEdgeBand.sampleMask(edgeBandMask, mid.x, mid.y) >= EdgeRefineConfig.EDGE_BAND_SAMPLE_THRESHOLD
    }

    private fun angleOf(p0: Point, p1: Point): Double {
        return kotlin.math.atan2(p1.y - p0.y, p1.x - p0.x)
    }

    /**
     * Returns the undirected difference in [0, π/2]. Example: 170° and -10° differ by 180°, which
     * becomes 0, so segments count as parallel no matter which endpoint Hough listed first.
     */
    private fun angleDiff(a: Double, b: Double): Double {
        val d = abs(a - b) % Math.PI
        return if (d > Math.PI / 2) Math.PI - d else d
    }

    /**
     * Scales to pixels and clamps into [0, width] × [0, height], both bounds inclusive, then
     * orders the corners with CornerOrdering.
     */
    private fun denormalizeOrdered(corners: DocumentCorners, width: Int, height: Int): List<Point> {
        val pts = corners.points.map { p ->
            Point(
                (p.x * width).toDouble().coerceIn(0.0, width.toDouble()),
                (p.y * height).toDouble().coerceIn(0.0, height.toDouble()),
            )
        }
        return CornerOrdering.order(pts)
    }

    /**
     * Clamps to width and height inclusive, one past the last pixel index, the same range that
     * denormalizeOrdered uses.
     */
    private fun clampToFrame(points: List<Point>, width: Int, height: Int): List<Point> {
        return points.map { p ->
            Point(p.x.coerceIn(0.0, width.toDouble()), p.y.coerceIn(0.0, height.toDouble()))
        }
    }

    /**
     * Example: with x from 100 to 500 and a factor of 0.1, the margin is 40, so x = 60 and w = 540
     * − 60 = 480. Clamping keeps the Rect inside the frame with width and height of at least 1.
     */
    private fun expandedRoi(ordered: List<Point>, width: Int, height: Int, marginFactor: Double): Rect {
        val minX = ordered.minOf { it.x }
        val maxX = ordered.maxOf { it.x }
        val minY = ordered.minOf { it.y }
        val maxY = ordered.maxOf { it.y }
        val marginX = (maxX - minX) * marginFactor
        val marginY = (maxY - minY) * marginFactor
        val x = (minX - marginX).roundToInt().coerceIn(0, width - 1)
        val y = (minY - marginY).roundToInt().coerceIn(0, height - 1)
        val w = (maxX + marginX - x).roundToInt().coerceIn(1, width - x)
        val h = (maxY + marginY - y).roundToInt().coerceIn(1, height - y)
        return Rect(x, y, w, h)
    }

    private fun isRoughQuadValid(points: List<Point>, width: Int, height: Int): Boolean {
        val mat = MatOfPoint(*points.toTypedArray())
        // The absolute contour area as a fraction of the frame, so winding direction does not
        // matter.
        val area = abs(Imgproc.contourArea(mat)) / (width.toDouble() * height)
        mat.release()
        return area in DetectionConfig.MIN_AREA_RATIO..DetectionConfig.MAX_AREA_RATIO.toDouble()
    }

    /**
     * Checks run from cheapest to most costly: convexity, per-corner shift against rough, area
     * ratio within 0.55..1.45 of rough, then every interior angle within 35°..145°.
     */
    private fun isRefinedQuadValid(
        refined: List<Point>,
        rough: List<Point>,
        width: Int,
        height: Int,
        opts: Options,
    ): Boolean {
        val mat = MatOfPoint(*refined.toTypedArray())
        if (!Imgproc.isContourConvex(mat)) {
            mat.release()
            return false
        }
        mat.release()

        if (!cornerShiftAcceptable(rough, refined, width, height, opts)) return false

        val roughMat = MatOfPoint(*rough.toTypedArray())
        val refinedMat = MatOfPoint(*refined.toTypedArray())
        val roughArea = abs(Imgproc.contourArea(roughMat))
        val refinedArea = abs(Imgproc.contourArea(refinedMat))
        roughMat.release()
        refinedMat.release()
        // A rough area under 1 px² is rejected before dividing by it.
        if (roughArea < 1.0) return false
        val ratio = refinedArea / roughArea
        if (ratio !in 0.55..1.45) return false

        return interiorAnglesValid(refined)
    }

    private fun interiorAnglesValid(points: List<Point>): Boolean {
        val angles = (0 until 4).map { i ->
            val prev = points[(i + 3) % 4]
            val curr = points[i]
            val next = points[(i + 1) % 4]
            interiorAngle(prev, curr, next)
        }
        return angles.all { it in 35.0..145.0 }
    }

    /**
     * Clamping cos guards against rounding slightly past ±1, which would make acos return NaN.
     */
    private fun interiorAngle(prev: Point, vertex: Point, next: Point): Double {
        val v1x = prev.x - vertex.x
        val v1y = prev.y - vertex.y
        val v2x = next.x - vertex.x
        val v2y = next.y - vertex.y
        val dot = v1x * v2x + v1y * v2y
        val len1 = hypot(v1x, v1y).coerceAtLeast(1e-6)
        val len2 = hypot(v2x, v2y).coerceAtLeast(1e-6)
        val cos = (dot / (len1 * len2)).coerceIn(-1.0, 1.0)
        return Math.toDegrees(acos(cos))
    }

    private fun cornerShiftAcceptable(
        rough: List<Point>,
        refined: List<Point>,
        width: Int,
        height: Int,
        opts: Options,
    ): Boolean {
        // The limit scales with the frame diagonal. Example: 1920×1080 has a diagonal of about
        // 2203 px, so a ratio of 0.05 allows about 110 px per corner.
        val maxShift = hypot(width.toDouble(), height.toDouble()) * opts.maxCornerShiftRatio
        for (i in 0 until 4) {
            if (hypot(refined[i].x - rough[i].x, refined[i].y - rough[i].y) > maxShift) {
                return false
            }
        }
        return true
    }
}
