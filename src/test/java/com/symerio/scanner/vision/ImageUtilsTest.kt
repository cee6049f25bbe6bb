/*
 * Round-trips a small image through ImageUtils' JPEG saving, EXIF reading and rotated loading, and
 * checks where a red block ends up.
 */
package com.symerio.scanner.vision

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.OpenCVLoader
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageUtilsTest {

    /** Saved as JPEG, decoded back and turned 90° clockwise: the red block at top-left ends top-right. */
    @Test
    fun saveDecodeRotateRoundTrip() {
        assertTrue(OpenCVLoader.initLocal())
        // 60 rows by 120 columns. The filled block covers x 0..30, y 0..20, and red is the third
        // channel in BGR order.
        val image = Mat(60, 120, CvType.CV_8UC3, Scalar(40.0, 40.0, 40.0))
        Imgproc.rectangle(image, Point(0.0, 0.0), Point(30.0, 20.0), Scalar(0.0, 0.0, 255.0), -1)
        val file = File.createTempFile("roundtrip", ".jpg")
        ImageUtils.saveMatAsJpeg(image, file)
        // The saved JPEG reports no EXIF rotation.
        assertEquals(0, ImageUtils.readExifRotation(file.path))

        // Turning clockwise sends (x, y) to (59 − y, x) in a 60-wide, 120-tall image, so the block
        // lands at columns 39..59, rows 0..30, and (row 8, column 52) falls inside it.
        val upright = ImageUtils.loadMatFromFile(file.path, 90)
        assertEquals(60, upright.cols())
        assertEquals(120, upright.rows())
        val topRight = upright.get(8, 52) // BGR
        assertTrue(topRight[2] > 200 && topRight[0] < 60)
        val topLeft = upright.get(8, 8)
        assertTrue(topLeft[2] < 80)
    }
}
