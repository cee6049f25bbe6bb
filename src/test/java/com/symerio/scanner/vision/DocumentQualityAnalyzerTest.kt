/*
 * Draws eight dark bars on a light 800x600 image and checks that DocumentQualityAnalyzer.analyze
 * reports a line skew under one degree.
 */
package com.symerio.scanner.vision

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.OpenCVLoader
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.RotatedRect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentQualityAnalyzerTest {

    /** Six straight text lines and two tilted 4 degrees: the straight ones carry the median. */
    @Test
    fun straightLinesCountInTheSkew() {
        // Loads the native OpenCV library; Mat operations fail without it.
        assertTrue(OpenCVLoader.initLocal())
        val page = Mat(600, 800, CvType.CV_8UC3, Scalar(240.0, 240.0, 240.0))
        for (row in 0 until 8) {
            val corners = arrayOfNulls<Point>(4)
            // Each bar is 560x14, centred at x 400, with centres 60 px apart from y 80 to y 500.
            // points fills the rectangle's four corners.
            RotatedRect(Point(400.0, 80.0 + row * 60.0), Size(560.0, 14.0), if (row < 6) 0.0 else 4.0).points(corners)
            Imgproc.fillPoly(page, listOf(MatOfPoint(*corners.requireNoNulls())), Scalar(20.0, 20.0, 20.0))
        }
        val skew = DocumentQualityAnalyzer.analyze(page).lineSkewDegrees
        assertTrue("skew $skew", skew < 1.0)
    }
}
