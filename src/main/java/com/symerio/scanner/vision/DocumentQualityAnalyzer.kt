/*
 * Scores the quality of a document scan and compares colour between two images, using OpenCV.
 * analyze shrinks the image to at most 900 px on its long edge, builds an adaptive-threshold text
 * mask and its inverse as a background mask, and derives the Metrics values from them: brightness,
 * shading, contrast, sharpness, overexposure, colour statistics and text-line geometry, plus a
 * weighted readability score. compareColor shrinks a reference, resizes the candidate to the same
 * size and measures hue, saturation and Lab chroma drift inside the reference's coloured pixels.
 * Helpers that return a Pair use the Boolean to say whether the Mat is a new allocation that the
 * caller must release. The caller's input Mats are never released. The object keeps no mutable
 * state between calls.
 */
package com.symerio.scanner.vision

import java.util.Locale
import kotlin.math.roundToInt
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Stateless; every function works only on its arguments, and intermediate native Mats are released
 * before returning.
 */
object DocumentQualityAnalyzer {

    /**
     * Accepts a single-channel or BGR image and leaves it unmodified; the returned Metrics holds
     * plain numbers only, so no Mat outlives the call.
     */
    fun analyze(source: Mat): Metrics {
        if (source.empty()) {
            // Neutral result for an empty image: every score is 0 except shadowResidual and
            // lineStraightnessScore, which are 1.0.
            return Metrics(0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0, 0.0, 0.0, 1.0)
        }
        // work is the caller's own Mat when no resize happened, which is why it is released at the
        // end only when downscaled is true.
        val (work, downscaled) = downscale(source)
        val gray = Mat()
        if (work.channels() == 1) {
            // Copied rather than aliased so that releasing gray later cannot free the pixels of
            // work.
            work.copyTo(gray)
        } else {
            Imgproc.cvtColor(work, gray, Imgproc.COLOR_BGR2GRAY)
        }
        val totalPixels = gray.rows().toLong() * gray.cols().toLong()
        val textMask = Mat()
        // THRESH_BINARY_INV sets a pixel to 255 when it is at or below its Gaussian-weighted
        // neighbourhood mean minus 9, so dark ink becomes the nonzero set.
        Imgproc.adaptiveThreshold(
            gray,
            textMask,
            255.0,
            Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
            Imgproc.THRESH_BINARY_INV,
            adaptiveBlockSize(gray),
            9.0
        )
        val dilateKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(3.0, 3.0))
        // Growing the ink by one pixel keeps the anti-aliased edges of strokes out of the
        // background mask and therefore out of the background mean and deviation.
        Imgproc.dilate(textMask, textMask, dilateKernel)
        dilateKernel.release()

        val backgroundMask = Mat()
        Core.bitwise_not(textMask, backgroundMask)
        val backgroundCount = Core.countNonZero(backgroundMask).toLong()
        // Too little background left by the adaptive mask: fall back to a global threshold.
        if (backgroundCount < (totalPixels * BACKGROUND_MIN_RATIO).toLong()) {
            Imgproc.threshold(gray, backgroundMask, 150.0, 255.0, Imgproc.THRESH_BINARY)
        }

        val nearWhiteMask = Mat()
        // Values 250 to 255 count as overexposed.
        Imgproc.threshold(gray, nearWhiteMask, 249.0, 255.0, Imgproc.THRESH_BINARY)

        val grayMean = mean(gray, backgroundMask)
        // The spread of the background brightness is reported as shadowResidual, so uneven
        // lighting across the paper raises it.
        val contrastStdDev = stdDev(gray, backgroundMask)
        val textCount = Core.countNonZero(textMask).toLong()
        // Below 0.2% ink (1080 pixels at 900x600), the text mean falls back to the background
        // mean, which makes textContrast 0.
        val textMean = if (textCount >= (totalPixels * TEXT_MIN_RATIO).toLong()) {
            mean(gray, textMask)
        } else {
            grayMean
        }
        val overexposedCount = if (totalPixels > 0L) Core.countNonZero(nearWhiteMask).toLong() else 0L

        val colorStats = analyzeColorStats(work)
        val geometryStats = analyzeGeometryStats(work)

        val textSharpness = analyzeTextSharpness(gray, textMask, textCount, totalPixels)
        // Example: background mean 230 and ink mean 60 give 170 / 255 ≈ 0.667; ink lighter than
        // the background clamps to 0.
        val textContrast = ((grayMean - textMean) / 255.0).coerceIn(0.0, 1.0)
        // hasEnoughText uses the same 0.2% rule as the text-mean choice above, so the readability
        // score is 0 whenever the contrast fell back.
        val ocrReadabilityScore = ocrReadabilityScore(
            textContrast = textContrast,
            textSharpness = textSharpness,
            overexposedRatio = if (totalPixels > 0L) (overexposedCount.toDouble() / totalPixels.toDouble()) else 0.0,
            lineStraightnessScore = geometryStats.lineStraightnessScore,
            hasEnoughText = textCount >= (totalPixels * TEXT_MIN_RATIO).toLong()
        )

        // All fractional fields are clamped to [0, 1]; only the geometry fields keep their own
        // units.
        val metrics = Metrics(
            backgroundWhite = (grayMean / 255.0).coerceIn(0.0, 1.0),
            shadowResidual = (contrastStdDev / 255.0).coerceIn(0.0, 1.0),
            textContrast = textContrast,
            textSharpness = textSharpness,
            ocrReadabilityScore = ocrReadabilityScore,
            textPixelRatio = if (totalPixels > 0L) (textCount.toDouble() / totalPixels.toDouble()).coerceIn(0.0, 1.0) else 0.0,
            overexposedRatio = if (totalPixels > 0L) (overexposedCount.toDouble() / totalPixels.toDouble()).coerceIn(0.0, 1.0) else 0.0,
            colorPixelRatio = colorStats.pixelRatio,
            colorSaturation = colorStats.saturation,
            colorChroma = colorStats.chroma,
            lineCount = geometryStats.lineCount,
            lineSkewDegrees = geometryStats.lineSkewDegrees,
            lineCurvature = geometryStats.lineCurvature,
            lineStraightnessScore = geometryStats.lineStraightnessScore
        )
        // Releases only what this call allocated; work is skipped unless it came from downscale.
        nearWhiteMask.release()
        backgroundMask.release()
        textMask.release()
        gray.release()
        if (downscaled) {
            work.release()
        }
        return metrics
    }

    /**
     * Needs at least three channels in both images, otherwise the neutral comparison is returned.
     * The colour mask comes from the reference alone, so the candidate is judged on the pixels
     * where the reference has colour.
     */
    fun compareColor(reference: Mat, candidate: Mat): ColorComparison {
        if (reference.empty() || candidate.empty() || reference.channels() < 3 || candidate.channels() < 3) {
            return emptyColorComparison()
        }

        val (referenceScaled, referenceOwned) = downscale(reference)
        val referenceSize = referenceScaled.size()
        // The candidate is resized to the reference's analysis size whatever its aspect ratio, so
        // both images must show the same framing for pixel-wise comparison to make sense.
        val (candidateScaled, candidateOwned) = alignTo(candidate, referenceSize)
        val (referenceBgr, referenceBgrOwned) = toBgr(referenceScaled)
        val (candidateBgr, candidateBgrOwned) = toBgr(candidateScaled)
        val referenceColorMask = buildColorMask(referenceBgr)
        val totalPixels = referenceBgr.rows().toLong() * referenceBgr.cols().toLong()
        val colorPixelCount = Core.countNonZero(referenceColorMask).toLong()
        // Minimum coloured area is the larger of 0.2% of the pixels and 16: 900x600 needs 1080,
        // 50x50 needs 16.
        if (totalPixels <= 0L || colorPixelCount < (totalPixels * COLOR_MIN_RATIO).toLong().coerceAtLeast(16L)) {
            // Early exit releases the same owned Mats as the normal path below.
            referenceColorMask.release()
            if (referenceBgrOwned) referenceBgr.release()
            if (candidateBgrOwned) candidateBgr.release()
            if (candidateOwned) candidateScaled.release()
            if (referenceOwned) referenceScaled.release()
            return emptyColorComparison()
        }

        val referenceHsv = Mat()
        val candidateHsv = Mat()
        // 8-bit HSV stores hue as 0 to 179 in two-degree steps and saturation as 0 to 255.
        Imgproc.cvtColor(referenceBgr, referenceHsv, Imgproc.COLOR_BGR2HSV)
        Imgproc.cvtColor(candidateBgr, candidateHsv, Imgproc.COLOR_BGR2HSV)
        val refHsvChannels = ArrayList<Mat>()
        val candHsvChannels = ArrayList<Mat>()
        Core.split(referenceHsv, refHsvChannels)
        Core.split(candidateHsv, candHsvChannels)

        // Hue wraps around at 180, so take the shorter of the two distances.
        val hueDiff = Mat()
        Core.absdiff(refHsvChannels[0], candHsvChannels[0], hueDiff)
        val hueDiffInv = Mat()
        val hueFull = Mat(hueDiff.size(), hueDiff.type(), Scalar.all(180.0))
        Core.subtract(hueFull, hueDiff, hueDiffInv)
        val minHueDistance = Mat()
        // Example: reference hue 5 and candidate hue 175 give absdiff 170 and 180 − 170 = 10, so
        // the per-pixel distance is 10, or 20 degrees after the doubling below.
        Core.min(hueDiff, hueDiffInv, minHueDistance)
        val hueShiftDegrees = Core.mean(minHueDistance, referenceColorMask).`val`[0] * 2.0

        // Floor of 1 avoids dividing by zero on a barely saturated reference; the ratio is then
        // capped at 4.
        val refSatMean = mean(refHsvChannels[1], referenceColorMask).coerceAtLeast(1.0)
        val candSatMean = mean(candHsvChannels[1], referenceColorMask)
        val saturationRatio = (candSatMean / refSatMean).coerceIn(0.0, 4.0)

        // Chroma is computed on both full images, but averaged only over the reference mask.
        val referenceChroma = labChroma(referenceBgr)
        val candidateChroma = labChroma(candidateBgr)
        val refChromaMean = mean(referenceChroma, referenceColorMask).coerceAtLeast(1.0)
        val candChromaMean = mean(candidateChroma, referenceColorMask)
        val chromaRatio = (candChromaMean / refChromaMean).coerceIn(0.0, 4.0)

        val colorPreservationScore = colorPreservationScore(
            hueShiftDegrees = hueShiftDegrees,
            saturationRatio = saturationRatio,
            chromaRatio = chromaRatio
        )

        val comparison = ColorComparison(
            colorRegionRatio = (colorPixelCount.toDouble() / totalPixels.toDouble()).coerceIn(0.0, 1.0),
            hueShiftDegrees = hueShiftDegrees.coerceIn(0.0, 180.0),
            saturationRatio = saturationRatio,
            chromaRatio = chromaRatio,
            colorPreservationScore = colorPreservationScore
        )

        referenceChroma.release()
        candidateChroma.release()
        hueDiff.release()
        hueDiffInv.release()
        hueFull.release()
        minHueDistance.release()
        refHsvChannels.forEach { it.release() }
        candHsvChannels.forEach { it.release() }
        referenceHsv.release()
        candidateHsv.release()
        referenceColorMask.release()
        if (referenceBgrOwned) referenceBgr.release()
        if (candidateBgrOwned) candidateBgr.release()
        if (candidateOwned) candidateScaled.release()
        if (referenceOwned) referenceScaled.release()

        return comparison
    }

    /**
     * Example: 3000x2000 gives scale 0.3 and a 900x600 result; INTER_AREA averages source pixels
     * while shrinking. Images already within 900 px are returned as-is with false.
     */
    private fun downscale(source: Mat): Pair<Mat, Boolean> {
        val longEdge = maxOf(source.cols(), source.rows())
        if (longEdge <= MAX_ANALYSIS_LONG_EDGE) {
            return source to false
        }
        val scale = MAX_ANALYSIS_LONG_EDGE.toDouble() / longEdge.toDouble()
        val resized = Mat()
        Imgproc.resize(source, resized, Size(source.cols() * scale, source.rows() * scale), 0.0, 0.0, Imgproc.INTER_AREA)
        return resized to true
    }

    /**
     * Adaptive thresholding needs an odd block size of at least 3 that fits the image. Short side
     * / 24 is clamped to 21..51, made odd by or 1, capped at the largest odd number not above the
     * short side, then floored at 3. Examples: 600 gives 25, 900 gives 37, 300 gives 21, a
     * 10-pixel side gives 9.
     */
    private fun adaptiveBlockSize(gray: Mat): Int {
        val short = minOf(gray.cols(), gray.rows()).coerceAtLeast(3)
        return ((short / 24).coerceIn(21, 51) or 1).coerceAtMost(short.takeIf { it % 2 == 1 } ?: (short - 1)).coerceAtLeast(3)
    }

    /**
     * Reads only the first channel; an all-zero mask falls back to the whole-image mean instead of
     * dividing by an empty set.
     */
    private fun mean(gray: Mat, mask: Mat): Double {
        return if (Core.countNonZero(mask) > 0) {
            Core.mean(gray, mask).`val`[0]
        } else {
            Core.mean(gray).`val`[0]
        }
    }

    /**
     * Same empty-mask fallback as mean; the finally block frees the output Mats even if meanStdDev
     * throws.
     */
    private fun stdDev(gray: Mat, mask: Mat): Double {
        val mean = MatOfDouble()
        val sigma = MatOfDouble()
        return try {
            if (Core.countNonZero(mask) > 0) {
                Core.meanStdDev(gray, mean, sigma, mask)
            } else {
                Core.meanStdDev(gray, mean, sigma)
            }
            sigma.get(0, 0)[0]
        } finally {
            mean.release()
            sigma.release()
        }
    }

    private fun stdDev(source: Mat): Double {
        val mean = MatOfDouble()
        val sigma = MatOfDouble()
        return try {
            Core.meanStdDev(source, mean, sigma)
            sigma.get(0, 0)[0]
        } finally {
            mean.release()
            sigma.release()
        }
    }

    /**
     * Sharpness is the spread of the 3x3 Laplacian on ink pixels, which grows with edge crispness.
     * It uses the whole image when ink is below max(0.2% of pixels, 16). Divided by 80, so a
     * deviation of 40 gives 0.5 and 80 or more gives 1.
     */
    private fun analyzeTextSharpness(gray: Mat, textMask: Mat, textCount: Long, totalPixels: Long): Double {
        if (totalPixels <= 0L) {
            return 0.0
        }
        val minTextPixels = (totalPixels * TEXT_MIN_RATIO).toLong().coerceAtLeast(16L)
        val laplacian = Mat()
        Imgproc.Laplacian(gray, laplacian, CvType.CV_64F, 3)
        val strongStdDev = if (textCount >= minTextPixels) {
            stdDev(laplacian, textMask)
        } else {
            stdDev(laplacian)
        }
        laplacian.release()
        return (strongStdDev / TEXT_SHARPNESS_STRONG_STD).coerceIn(0.0, 1.0)
    }

    /**
     * Weights 0.45, 0.35, 0.10 and 0.10 sum to 1. Example: contrast 0.6, sharpness 0.5, no
     * overexposure and straightness 0.9 give 0.27 + 0.175 + 0.1 + 0.09 = 0.635.
     */
    private fun ocrReadabilityScore(
        textContrast: Double,
        textSharpness: Double,
        overexposedRatio: Double,
        lineStraightnessScore: Double,
        hasEnoughText: Boolean
    ): Double {
        if (!hasEnoughText) {
            return 0.0
        }
        // Falls linearly from 1 at no overexposure to 0 at 8% of pixels; 4% gives 0.5.
        val highlightHealth = (1.0 - (overexposedRatio / OCR_SEVERE_OVEREXPOSED_RATIO)).coerceIn(0.0, 1.0)
        return (
            textContrast.coerceIn(0.0, 1.0) * 0.45 +
                textSharpness.coerceIn(0.0, 1.0) * 0.35 +
                highlightHealth * 0.10 +
                lineStraightnessScore.coerceIn(0.0, 1.0) * 0.10
        ).coerceIn(0.0, 1.0)
    }

    /**
     * Grayscale input, or coloured area below max(0.2% of pixels, 16), yields all zeros. Otherwise
     * it returns the coloured fraction and the mean HSV saturation and Lab chroma inside the mask,
     * each divided by 255.
     */
    private fun analyzeColorStats(source: Mat): ColorStats {
        if (source.channels() < 3) {
            return ColorStats(0.0, 0.0, 0.0)
        }
        val (bgr, owned) = toBgr(source)
        val mask = buildColorMask(bgr)
        val totalPixels = bgr.rows().toLong() * bgr.cols().toLong()
        val colorPixels = Core.countNonZero(mask).toLong()
        if (totalPixels <= 0L || colorPixels < (totalPixels * COLOR_MIN_RATIO).toLong().coerceAtLeast(16L)) {
            mask.release()
            if (owned) bgr.release()
            return ColorStats(0.0, 0.0, 0.0)
        }

        val hsv = Mat()
        Imgproc.cvtColor(bgr, hsv, Imgproc.COLOR_BGR2HSV)
        val hsvChannels = ArrayList<Mat>()
        Core.split(hsv, hsvChannels)
        val chromaMap = labChroma(bgr)

        val pixelRatio = (colorPixels.toDouble() / totalPixels.toDouble()).coerceIn(0.0, 1.0)
        val saturation = (mean(hsvChannels[1], mask) / 255.0).coerceIn(0.0, 1.0)
        val chroma = (mean(chromaMap, mask) / 255.0).coerceIn(0.0, 1.0)

        chromaMap.release()
        hsvChannels.forEach { it.release() }
        hsv.release()
        mask.release()
        if (owned) {
            bgr.release()
        }
        return ColorStats(pixelRatio, saturation, chroma)
    }

    /**
     * Marks a pixel as coloured when its Lab chroma |a − 128| + |b − 128| exceeds 18 or its HSV
     * saturation exceeds 38, then closes small gaps with a 5x5 ellipse. The returned mask is a new
     * Mat the caller must release.
     */
    private fun buildColorMask(bgr: Mat): Mat {
        if (bgr.channels() < 3) {
            return Mat(bgr.size(), CvType.CV_8UC1, Scalar.all(0.0))
        }
        val lab = Mat()
        Imgproc.cvtColor(bgr, lab, Imgproc.COLOR_BGR2Lab)
        val labChannels = ArrayList<Mat>()
        Core.split(lab, labChannels)
        val aAbs = Mat()
        val bAbs = Mat()
        val aCenter = Mat(labChannels[1].size(), labChannels[1].type(), Scalar.all(128.0))
        val bCenter = Mat(labChannels[2].size(), labChannels[2].type(), Scalar.all(128.0))
        Core.absdiff(labChannels[1], aCenter, aAbs)
        Core.absdiff(labChannels[2], bCenter, bAbs)
        val chroma = Mat()
        // On 8-bit channels the sum saturates at 255 instead of wrapping.
        Core.add(aAbs, bAbs, chroma)
        val chromaMask = Mat()
        Imgproc.threshold(chroma, chromaMask, 18.0, 255.0, Imgproc.THRESH_BINARY)

        val hsv = Mat()
        Imgproc.cvtColor(bgr, hsv, Imgproc.COLOR_BGR2HSV)
        val hsvChannels = ArrayList<Mat>()
        Core.split(hsv, hsvChannels)
        val saturationMask = Mat()
        Imgproc.threshold(hsvChannels[1], saturationMask, 38.0, 255.0, Imgproc.THRESH_BINARY)

        val mask = Mat()
        Core.bitwise_or(chromaMask, saturationMask, mask)
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, Size(5.0, 5.0))
        Imgproc.morphologyEx(mask, mask, Imgproc.MORPH_CLOSE, kernel)
        kernel.release()

        lab.release()
        hsv.release()
        labChannels.forEach { it.release() }
        hsvChannels.forEach { it.release() }
        aAbs.release()
        bAbs.release()
        aCenter.release()
        bCenter.release()
        chroma.release()
        chromaMask.release()
        saturationMask.release()
        return mask
    }

    /**
     * 8-bit Lab stores a and b offset by 128, so |a − 128| + |b − 128| is a distance from neutral
     * gray. Returns a new single-channel 8-bit Mat owned by the caller.
     */
    private fun labChroma(bgr: Mat): Mat {
        val lab = Mat()
        Imgproc.cvtColor(bgr, lab, Imgproc.COLOR_BGR2Lab)
        val labChannels = ArrayList<Mat>()
        Core.split(lab, labChannels)
        val aAbs = Mat()
        val bAbs = Mat()
        val aCenter = Mat(labChannels[1].size(), labChannels[1].type(), Scalar.all(128.0))
        val bCenter = Mat(labChannels[2].size(), labChannels[2].type(), Scalar.all(128.0))
        Core.absdiff(labChannels[1], aCenter, aAbs)
        Core.absdiff(labChannels[2], bCenter, bAbs)
        val chroma = Mat()
        Core.add(aAbs, bAbs, chroma)
        lab.release()
        labChannels.forEach { it.release() }
        aAbs.release()
        bAbs.release()
        aCenter.release()
        bCenter.release()
        return chroma
    }

    /**
     * Joins characters into line-shaped blobs and measures them. The adaptive threshold (C = 8)
     * marks ink, and closing with a 25x3 rectangle bridges horizontal gaps between letters. The
     * resulting mask feeds both the contour-based skew estimate and the column-sampling line
     * detector.
     */
    private fun analyzeGeometryStats(source: Mat): GeometryStats {
        val gray = Mat()
        when (source.channels()) {
            1 -> source.copyTo(gray)
            4 -> Imgproc.cvtColor(source, gray, Imgproc.COLOR_BGRA2GRAY)
            else -> Imgproc.cvtColor(source, gray, Imgproc.COLOR_BGR2GRAY)
        }
        val binary = Mat()
        Imgproc.adaptiveThreshold(
            gray,
            binary,
            255.0,
            Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
            Imgproc.THRESH_BINARY_INV,
            adaptiveBlockSize(gray),
            8.0
        )
        gray.release()
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(25.0, 3.0))
        val morphed = Mat()
        Imgproc.morphologyEx(binary, morphed, Imgproc.MORPH_CLOSE, kernel)
        kernel.release()
        binary.release()

        val skewDegrees = estimateLineSkew(morphed)
        val textLines = detectTextLines(morphed)
        val curvature = meanLineCurvature(textLines, morphed.cols(), morphed.rows())
        val straightnessScore = lineStraightnessScore(skewDegrees, curvature)
        morphed.release()
        return GeometryStats(
            lineCount = textLines.size,
            lineSkewDegrees = skewDegrees,
            lineCurvature = curvature,
            lineStraightnessScore = straightnessScore
        )
    }

    /**
     * Contours are traced on a clone so morphed stays unchanged for detectTextLines. The result is
     * the median absolute angle of the kept blobs, so clockwise and counter-clockwise tilt count
     * alike.
     */
    private fun estimateLineSkew(morphed: Mat): Double {
        val contours = ArrayList<MatOfPoint>()
        val hierarchy = Mat()
        val contourSource = morphed.clone()
        Imgproc.findContours(contourSource, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
        contourSource.release()
        hierarchy.release()
        val totalPixels = morphed.rows().toDouble() * morphed.cols().toDouble()
        val angles = mutableListOf<Double>()
        for (contour in contours) {
            val area = Imgproc.contourArea(contour)
            // At 540000 pixels, blobs with areas from 162 to 135000 are kept; specks and
            // page-sized regions are skipped.
            if (area < totalPixels * LINE_MIN_AREA_RATIO || area > totalPixels * LINE_MAX_AREA_RATIO) {
                contour.release()
                continue
            }
            val mat2f = MatOfPoint2f(*contour.toArray())
            val rect = Imgproc.minAreaRect(mat2f)
            mat2f.release()
            contour.release()
            // Normalize the rectangle angle into [-45, 45] relative to the long side.
            var angle = rect.angle
            if (rect.size.width < rect.size.height) {
                angle += 90.0
            }
            // OpenCV 4.5+ reports angles in (0, 90], so a swapped side can reach 180.
            while (angle > 45.0) angle -= 90.0
            if (angle < -45.0) angle += 90.0
            // Blobs tilted more than 20 degrees are treated as non-text and ignored.
            if (kotlin.math.abs(angle) <= GEOMETRY_MAX_SKEW_DEG) {
                angles.add(kotlin.math.abs(angle))
            }
        }
        if (angles.isEmpty()) {
            return 0.0
        }
        return median(angles)
    }

    /**
     * Samples every step-th column, max(8, width / 64), so 14 at a width of 900. Each vertical ink
     * run at least 3 pixels tall adds its centre to a 12-pixel band keyed by round(centre / 12).
     * Bands with at least 6 samples become lines, ordered top to bottom.
     */
    private fun detectTextLines(morphed: Mat): List<TextLine> {
        val width = morphed.cols()
        val height = morphed.rows()
        if (width <= 0 || height <= 0) {
            return emptyList()
        }
        val step = maxOf(8, width / 64)
        val lines = mutableMapOf<Int, MutableList<Pair<Int, Double>>>()
        for (column in 0 until width step step) {
            var y = 0
            while (y < height) {
                // The mask holds only 0 or 255, so any nonzero value is ink.
                while (y < height && morphed.get(y, column)[0] == 0.0) {
                    y++
                }
                if (y >= height) {
                    break
                }
                val runStart = y
                while (y < height && morphed.get(y, column)[0] > 0.0) {
                    y++
                }
                val runHeight = y - runStart
                if (runHeight < LINE_MIN_STROKE_HEIGHT) {
                    continue
                }
                val centerY = (runStart + y) / 2.0
                // Example: centre 100 gives 8.33, band 8; centre 102 gives 8.5, which rounds to
                // band 9. A tilted line can therefore spread over adjacent bands.
                val binIndex = (centerY / LINE_BAND_HEIGHT_PX).roundToInt()
                // One column can add several samples to the same band if more than one run lands
                // in it.
                lines.getOrPut(binIndex) { mutableListOf() }.add(column to centerY)
            }
        }
        return lines.values
            .filter { it.size >= LINE_MIN_SAMPLES }
            .map { samples ->
                val sorted = samples.sortedBy { it.first }
                val meanY = sorted.map { it.second }.average()
                TextLine(sorted, meanY)
            }
            .sortedBy { it.meanY }
    }

    /**
     * Lines whose quadratic fit fails are skipped; the result is the average normalized sagitta of
     * the rest, or 0 if none fit.
     */
    private fun meanLineCurvature(lines: List<TextLine>, width: Int, height: Int): Double {
        if (lines.isEmpty() || width <= 0 || height <= 0) {
            return 0.0
        }
        var sumCurvature = 0.0
        var validLines = 0
        for (line in lines) {
            val coeffs = fitQuadratic(line.samples, width) ?: continue
            sumCurvature += normalizedSagitta(coeffs, height)
            validLines++
        }
        return if (validLines == 0) 0.0 else sumCurvature / validLines
    }

    /**
     * Because x was normalized by image width, 0, 0.5 and 1 span the whole image width. For y =
     * ax² + bx + c the midpoint's distance from the chord is |a| / 4. For example, a = 20 on a
     * 600-pixel-tall image gives 5 / 600 ≈ 0.0083.
     */
    private fun normalizedSagitta(coeffs: Triple<Double, Double, Double>, height: Int): Double {
        if (height <= 0) {
            return 0.0
        }
        val yAtStart = quadraticY(coeffs, 0.0)
        val yAtMiddle = quadraticY(coeffs, 0.5)
        val yAtEnd = quadraticY(coeffs, 1.0)
        val baseline = (yAtStart + yAtEnd) * 0.5
        return (kotlin.math.abs(yAtMiddle - baseline) / height).coerceAtLeast(0.0)
    }

    private fun quadraticY(coeffs: Triple<Double, Double, Double>, x: Double): Double {
        return coeffs.first * x * x + coeffs.second * x + coeffs.third
    }

    /**
     * Returns null for fewer than four samples or a zero width. Columns are scaled to [0, 1) so
     * the power sums stay small whatever the image width, while y stays in pixels.
     */
    private fun fitQuadratic(samples: List<Pair<Int, Double>>, width: Int): Triple<Double, Double, Double>? {
        if (samples.size < 4 || width <= 0) {
            return null
        }
        var sumX4 = 0.0
        var sumX3 = 0.0
        var sumX2 = 0.0
        var sumX1 = 0.0
        val sumX0 = samples.size.toDouble()
        var sumX2Y = 0.0
        var sumX1Y = 0.0
        var sumX0Y = 0.0
        for ((sampleX, sampleY) in samples) {
            val x = sampleX.toDouble() / width.toDouble()
            val x2 = x * x
            sumX1 += x
            sumX2 += x2
            sumX3 += x2 * x
            sumX4 += x2 * x2
            sumX0Y += sampleY
            sumX1Y += x * sampleY
            sumX2Y += x2 * sampleY
        }
        // Least-squares normal equations for y = a*x^2 + b*x + c.
        val normal = Mat(3, 3, CvType.CV_64F)
        val rhs = Mat(3, 1, CvType.CV_64F)
        // Fills the symmetric 3x3 matrix row by row: sums of x⁴, x³, x²; x³, x², x; x², x, n.
        normal.put(
            0,
            0,
            sumX4,
            sumX3,
            sumX2,
            sumX3,
            sumX2,
            sumX1,
            sumX2,
            sumX1,
            sumX0
        )
        rhs.put(0, 0, sumX2Y, sumX1Y, sumX0Y)
        val solution = Mat()
        // DECOMP_SVD gives a least-squares answer even when the system is poorly conditioned; a
        // false return is mapped to null.
        val solved = Core.solve(normal, rhs, solution, Core.DECOMP_SVD)
        normal.release()
        rhs.release()
        if (!solved) {
            solution.release()
            return null
        }
        val values = DoubleArray(3)
        solution.get(0, 0, values)
        solution.release()
        return Triple(values[0], values[1], values[2])
    }

    private fun lineStraightnessScore(skewDegrees: Double, curvature: Double): Double {
        // Example: 4 degrees of skew and curvature 0.006 each give a 0.5 penalty, so the score is
        // 1 − (0.2 + 0.3) = 0.5. Skew of 8 degrees or more and curvature of 0.012 or more drive it
        // to 0.
        val skewPenalty = (skewDegrees / LINE_SEVERE_SKEW_DEG).coerceIn(0.0, 1.0)
        val curvaturePenalty = (curvature / LINE_SEVERE_CURVATURE).coerceIn(0.0, 1.0)
        return (1.0 - (skewPenalty * 0.4 + curvaturePenalty * 0.6)).coerceIn(0.0, 1.0)
    }

    /**
     * Even counts average the two middle values: [1, 2, 3, 10] gives 2.5.
     */
    private fun median(values: List<Double>): Double {
        if (values.isEmpty()) {
            return 0.0
        }
        val sorted = values.sorted()
        val middle = sorted.size / 2
        return if (sorted.size % 2 == 0) {
            (sorted[middle - 1] + sorted[middle]) / 2.0
        } else {
            sorted[middle]
        }
    }

    /**
     * Returns the source unchanged, with false, when its integer size already matches; otherwise
     * it resizes to exactly targetSize.
     */
    private fun alignTo(source: Mat, targetSize: Size): Pair<Mat, Boolean> {
        if (source.cols() == targetSize.width.toInt() && source.rows() == targetSize.height.toInt()) {
            return source to false
        }
        val resized = Mat()
        Imgproc.resize(source, resized, targetSize, 0.0, 0.0, Imgproc.INTER_AREA)
        return resized to true
    }

    /**
     * Three channels pass through as-is. Gray is expanded to BGR and BGRA has its alpha dropped.
     * Any other channel count is copied unchanged, and every converted result is flagged true for
     * release.
     */
    private fun toBgr(source: Mat): Pair<Mat, Boolean> {
        if (source.channels() == 3) {
            return source to false
        }
        val converted = Mat()
        when (source.channels()) {
            1 -> Imgproc.cvtColor(source, converted, Imgproc.COLOR_GRAY2BGR)
            4 -> Imgproc.cvtColor(source, converted, Imgproc.COLOR_BGRA2BGR)
            else -> source.copyTo(converted)
        }
        return converted to true
    }

    /**
     * Hue counts for half the score and falls to 0 at a 60-degree shift. Example: 15 degrees,
     * saturation ratio 0.8 and chroma ratio 1.1 give 0.375 + 0.2 + 0.225 = 0.8.
     */
    private fun colorPreservationScore(
        hueShiftDegrees: Double,
        saturationRatio: Double,
        chromaRatio: Double
    ): Double {
        val hueScore = (1.0 - (hueShiftDegrees / 60.0)).coerceIn(0.0, 1.0)
        val satScore = ratioScore(saturationRatio)
        val chromaScore = ratioScore(chromaRatio)
        return (hueScore * 0.5 + satScore * 0.25 + chromaScore * 0.25).coerceIn(0.0, 1.0)
    }

    /**
     * 1 at a ratio of 1, falling linearly to 0 at 0 or 2; 1.3 gives 0.7.
     */
    private fun ratioScore(value: Double): Double {
        return (1.0 - kotlin.math.abs(value - 1.0)).coerceIn(0.0, 1.0)
    }

    /**
     * Used when there is nothing coloured to compare, so it reports no shift, unchanged ratios and
     * a full score.
     */
    private fun emptyColorComparison(): ColorComparison {
        return ColorComparison(
            colorRegionRatio = 0.0,
            hueShiftDegrees = 0.0,
            saturationRatio = 1.0,
            chromaRatio = 1.0,
            colorPreservationScore = 1.0
        )
    }

    /**
     * One detected line: samples are (column, run-centre y) pairs sorted by column, and meanY is
     * their mean row.
     */
    private data class TextLine(
        val samples: List<Pair<Int, Double>>,
        val meanY: Double
    )

    /**
     * Every Double here lies in [0, 1] except lineSkewDegrees (0 to 20) and lineCurvature, which
     * is a fraction of image height with no upper clamp.
     */
    data class Metrics(
        val backgroundWhite: Double,
        val shadowResidual: Double,
        val textContrast: Double,
        val textSharpness: Double,
        val ocrReadabilityScore: Double,
        val textPixelRatio: Double,
        val overexposedRatio: Double,
        val colorPixelRatio: Double,
        val colorSaturation: Double,
        val colorChroma: Double,
        val lineCount: Int,
        val lineSkewDegrees: Double,
        val lineCurvature: Double,
        val lineStraightnessScore: Double
    ) {
        /**
         * Locale.US keeps the decimal point a dot whatever the device locale.
         */
        fun toLogString(): String {
            return String.format(
                Locale.US,
                "backgroundWhite=%.4f shadowResidual=%.4f textContrast=%.4f textSharpness=%.4f ocrReadabilityScore=%.4f textPixelRatio=%.4f overexposedRatio=%.4f colorPixelRatio=%.4f colorSaturation=%.4f colorChroma=%.4f lineCount=%d lineSkewDegrees=%.2f lineCurvature=%.5f lineStraightnessScore=%.4f",
                backgroundWhite,
                shadowResidual,
                textContrast,
                textSharpness,
                ocrReadabilityScore,
                textPixelRatio,
                overexposedRatio,
                colorPixelRatio,
                colorSaturation,
                colorChroma,
                lineCount,
                lineSkewDegrees,
                lineCurvature,
                lineStraightnessScore
            )
        }

        /**
         * Hand-formatted JSON with a fixed key order: 4 decimals for most values, 2 for skew and 5
         * for curvature.
         */
        fun toJson(): String {
            return String.format(
                Locale.US,
                "{\"backgroundWhite\":%.4f,\"shadowResidual\":%.4f,\"textContrast\":%.4f,\"textSharpness\":%.4f,\"ocrReadabilityScore\":%.4f,\"textPixelRatio\":%.4f,\"overexposedRatio\":%.4f,\"colorPixelRatio\":%.4f,\"colorSaturation\":%.4f,\"colorChroma\":%.4f,\"lineCount\":%d,\"lineSkewDegrees\":%.2f,\"lineCurvature\":%.5f,\"lineStraightnessScore\":%.4f}",
                backgroundWhite,
                shadowResidual,
                textContrast,
                textSharpness,
                ocrReadabilityScore,
                textPixelRatio,
                overexposedRatio,
                colorPixelRatio,
                colorSaturation,
                colorChroma,
                lineCount,
                lineSkewDegrees,
                lineCurvature,
                lineStraightnessScore
            )
        }
    }

    /**
     * Values are fractions in [0, 1], all zero for grayscale or nearly colourless images.
     */
    private data class ColorStats(
        val pixelRatio: Double,
        val saturation: Double,
        val chroma: Double
    )

    /**
     * Geometry results passed from analyzeGeometryStats into Metrics and the readability score.
     */
    private data class GeometryStats(
        val lineCount: Int,
        val lineSkewDegrees: Double,
        val lineCurvature: Double,
        val lineStraightnessScore: Double
    )

    /**
     * hueShiftDegrees lies in [0, 180]; saturationRatio and chromaRatio are candidate-to-reference
     * ratios in [0, 4], where 1 means unchanged.
     */
    data class ColorComparison(
        val colorRegionRatio: Double,
        val hueShiftDegrees: Double,
        val saturationRatio: Double,
        val chromaRatio: Double,
        val colorPreservationScore: Double
    ) {
        fun toLogString(): String {
            return String.format(
                Locale.US,
                "colorRegionRatio=%.4f hueShiftDegrees=%.2f saturationRatio=%.4f chromaRatio=%.4f colorPreservationScore=%.4f",
                colorRegionRatio,
                hueShiftDegrees,
                saturationRatio,
                chromaRatio,
                colorPreservationScore
            )
        }

        /**
         * Same fixed key order and precision as toLogString.
         */
        fun toJson(): String {
            return String.format(
                Locale.US,
                "{\"colorRegionRatio\":%.4f,\"hueShiftDegrees\":%.2f,\"saturationRatio\":%.4f,\"chromaRatio\":%.4f,\"colorPreservationScore\":%.4f}",
                colorRegionRatio,
                hueShiftDegrees,
                saturationRatio,
                chromaRatio,
                colorPreservationScore
            )
        }
    }

    /**
     * Vertical ink runs shorter than this many pixels are ignored when sampling lines.
     */
    private const val LINE_MIN_STROKE_HEIGHT = 3
    private const val LINE_MIN_SAMPLES = 6
    /**
     * Height in pixels of the bands that group run centres into lines.
     */
    private const val LINE_BAND_HEIGHT_PX = 12.0
    /**
     * Blob area limits for skew estimation, as fractions of the analysed image area.
     */
    private const val LINE_MIN_AREA_RATIO = 0.0003
    private const val LINE_MAX_AREA_RATIO = 0.25
    private const val GEOMETRY_MAX_SKEW_DEG = 20.0
    /**
     * Skew and curvature at which their straightness penalties reach the maximum.
     */
    private const val LINE_SEVERE_SKEW_DEG = 8.0
    private const val LINE_SEVERE_CURVATURE = 0.012
    /**
     * Overexposed fraction at which highlightHealth reaches 0.
     */
    private const val OCR_SEVERE_OVEREXPOSED_RATIO = 0.08
    /**
     * Longest edge, in pixels, of the image actually analysed.
     */
    private const val MAX_ANALYSIS_LONG_EDGE = 900
    private const val BACKGROUND_MIN_RATIO = 0.05
    /**
     * Minimum ink fraction before text-only statistics are used.
     */
    private const val TEXT_MIN_RATIO = 0.002
    /**
     * Laplacian deviation that maps to full sharpness.
     */
    private const val TEXT_SHARPNESS_STRONG_STD = 80.0
    private const val COLOR_MIN_RATIO = 0.002
}
