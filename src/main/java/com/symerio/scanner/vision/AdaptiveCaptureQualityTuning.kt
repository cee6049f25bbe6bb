/*
 * Turns a frame's brightness statistics into a CaptureQualityTuning of clamped thresholds.
 * forImage shrinks the frame to at most 320 pixels wide and converts it to gray. It measures the
 * mean, the standard deviation and the share of pixels in 245–255, scaling the first two by 255,
 * and hands all three to forStats. forStats sorts the values into an exposure category and a
 * contrast label, picks base thresholds for the category, and adjusts them for contrast. Every
 * output is clamped to a fixed range.
 */
package com.symerio.scanner.vision

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/** Derives soft quality thresholds from the brightness statistics of a frame. */
object AdaptiveCaptureQualityTuning {

    fun forImage(source: Mat): CaptureQualityTuning {
        // An empty frame takes the path 0 brightness, 1 spread, 0 overexposed. That yields "low"
        // and "hard", confidence clamped up to 0.34 and maxOverexposedVariance 43 (40 + 3).
        if (source.empty()) return forStats(brightness = 0.0, brightnessStd = 1.0, overexposedRatio = 0.0)

        val gray = Mat()
        val resized = Mat()
        var reduced = false
        try {
            // Only frames wider than 320 are shrunk, with aspect kept: 1280×720 becomes 320×180.
            // The height floor of 1 keeps very flat images from giving a zero-height size.
            if (source.cols() > 320) {
                val scale = 320.0 / source.cols()
                Imgproc.resize(
                    source,
                    resized,
                    Size(320.0, (source.rows() * scale).coerceAtLeast(1.0)),
                    0.0,
                    0.0,
                    Imgproc.INTER_AREA
                )
                reduced = true
            }
            val input = if (reduced) resized else source
            // A 1-channel input is copied as it is; any other input is converted as BGR.
            if (input.channels() == 1) input.copyTo(gray) else Imgproc.cvtColor(input, gray, Imgproc.COLOR_BGR2GRAY)

            val mean = MatOfDouble()
            val std = MatOfDouble()
            val bright = Mat()
            try {
                Core.meanStdDev(gray, mean, std)
                Core.inRange(gray, Scalar(245.0), Scalar(255.0), bright)
                val total = gray.rows().toLong() * gray.cols().toLong()
                // The guard keeps a zero-area image from dividing by zero.
                val brightPixels = if (total > 0L) Core.countNonZero(bright).toDouble() / total else 0.0
                return forStats(
                    brightness = (mean.toArray().firstOrNull() ?: 0.0) / 255.0,
                    brightnessStd = (std.toArray().firstOrNull() ?: 0.0) / 255.0,
                    overexposedRatio = brightPixels
                )
            } finally {
                mean.release()
                std.release()
                bright.release()
            }
        } finally {
            gray.release()
            resized.release()
        }
    }

    fun forStats(
        brightness: Double,
        brightnessStd: Double,
        overexposedRatio: Double
    ): CaptureQualityTuning {
        // Overexposure is tested first, so a bright frame is never called low or dim. A ratio
        // above 0.08 wins even at moderate mean brightness.
        val category = if (overexposedRatio > 0.08 || brightness > 0.88) {
            "overexposed"
        } else if (brightness < 0.42) {
            "low"
        } else if (brightness < 0.56) {
            "dim"
        } else {
            "normal"
        }
        val contrast = when {
            brightnessStd > 0.24 -> "hard"
            brightnessStd > 0.16 -> "visible"
            else -> "mild"
        }

        var baseBrightness = when (category) {
            "overexposed" -> 30.240000000000002
            "dim" -> 24.08
            "low" -> 20.72
            else -> 28.0
        }
        var baseAverage = when (category) {
            "overexposed" -> 19.080000000000002
            "dim" -> 16.2
            "low" -> 14.4
            else -> 18.0
        }
        var baseStd = when (category) {
            "overexposed" -> 32.0
            "dim" -> 38.0
            "low" -> 40.0
            else -> 35.0
        }
        var baseContrast = when (category) {
            "overexposed" -> 1.08
            "dim" -> 1.03
            "low" -> 1.02
            else -> 1.05
        }
        var confidence = when (category) {
            "overexposed" -> 0.42000002f
            "dim" -> 0.38f
            "low" -> 0.36f
            else -> CaptureQualityConfig.MIN_AUTO_CONFIDENCE
        }

        // A worked case is brightness 0.5 with spread 0.2, which gives "dim" and "visible". That
        // makes minimum brightness 24.08×0.96 = 23.12 and variance 38 + 1.5 = 39.5. Average and
        // confidence stay at 16.2 and 0.38.
        if (contrast == "hard") {
            baseBrightness *= 0.92
            baseAverage *= 0.92
            baseStd += 3.0
            confidence -= 0.02f
        } else if (contrast == "visible") {
            baseBrightness *= 0.96
            baseStd += 1.5
        }

        // The clamps bound the results whatever the inputs: confidence stays within 0.34–0.46 and
        // overall brightness within 16–36.
        return CaptureQualityTuning(
            exposure = category,
            shadow = contrast,
            minAutoConfidence = confidence.coerceIn(0.34f, 0.46f),
            minOverallBrightness = baseBrightness.coerceIn(16.0, 36.0),
            minAverageBrightness = baseAverage.coerceIn(11.0, 24.0),
            maxOverexposedVariance = baseStd.coerceIn(28.0, 43.0),
            minBrightnessRatio = baseContrast.coerceIn(1.01, 1.10)
        )
    }
}
