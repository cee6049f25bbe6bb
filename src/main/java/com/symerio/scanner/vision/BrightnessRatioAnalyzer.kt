/*
 * Compares the mean of the frame's first channel inside the corner quadrilateral with the mean
 * outside it. The corners are fractions that get scaled by frame width and height.
 */
package com.symerio.scanner.vision

import com.symerio.scanner.model.DocumentCorners
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/** Returns how much darker the background is than the document interior (1 = same). */
object BrightnessRatioAnalyzer {

    fun analyze(corners: DocumentCorners, frame: Mat): Float {
        // An empty frame reports 1, meaning no difference.
        if (frame.empty()) return 1f

        val w = frame.cols()
        val h = frame.rows()
        val pts = corners.points.map { Point(it.x * w.toDouble(), it.y * h.toDouble()) }.toTypedArray()

        val interiorMask = Mat.zeros(h, w, CvType.CV_8UC1)
        val poly = MatOfPoint(*pts)
        Imgproc.fillPoly(interiorMask, listOf(poly), Scalar(255.0))
        poly.release()

        val exteriorMask = Mat()
        Core.bitwise_not(interiorMask, exteriorMask)

        // Only channel 0 counts, so on a colour frame this is one colour plane, not luminance.
        val interior = Core.mean(frame, interiorMask).`val`[0]
        val exterior = Core.mean(frame, exteriorMask).`val`[0]

        interiorMask.release()
        exteriorMask.release()

        // An exterior mean below 1 returns 1 instead of dividing by a near-zero value. Otherwise
        // an interior of 180 against an exterior of 90 gives 2.0.
        if (exterior < 1.0) return 1f
        return (interior / exterior).toFloat()
    }
}
