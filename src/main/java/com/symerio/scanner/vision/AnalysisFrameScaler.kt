package com.symerio.scanner.vision

import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.roundToInt

/**
 * Scales a camera [Mat] down to a maximum width of 960 pixels before OpenCV analysis.
 * The scaled result lives in a per-thread scratch [Mat] that is reused by the next call.
 */
object AnalysisFrameScaler {

    data class ScaledFrame(
        val mat: Mat
    )

    private val scratchMat = ThreadLocal.withInitial { Mat() }

    fun scaleForAnalysis(source: Mat): ScaledFrame {
        // Frames up to 960 wide pass through as they are. Wider ones go to 960 wide with height
        // scaled: 1920×1080 becomes 960×540.
        val targetMaxWidth = minOf(
            source.cols(),
            960
        )
        if (source.cols() <= targetMaxWidth) {
            // This returns the caller's own Mat, not a copy.
            return ScaledFrame(source)
        }
        val scale = targetMaxWidth.toDouble() / source.cols().toDouble()
        val newHeight = (source.rows() * scale).roundToInt().coerceAtLeast(1)
        // The scratch Mat is per thread and is overwritten by the next call on that thread. Finish
        // with it or copy it first.
        val scaled = scratchMat.get() ?: Mat().also { scratchMat.set(it) }
        Imgproc.resize(
            source,
            scaled,
            Size(targetMaxWidth.toDouble(), newHeight.toDouble()),
            0.0,
            0.0,
            Imgproc.INTER_LINEAR
        )
        return ScaledFrame(scaled)
    }
}
