/*
 * Checks ScanPipeline and FallbackDocumentDetector on synthetic pages. A rotated light quad is
 * saved as JPEG, and suggestCaptureCorners must pull rough corners in toward it. An upright light
 * rectangle must be found by detectPreview and by the fallback detector within 0.02 of its
 * normalized corners.
 */
package com.symerio.scanner.vision

import androidx.test.core.app.ApplicationProvider
import com.symerio.scanner.model.CapturedScan
import com.symerio.scanner.model.DocumentCorners
import com.symerio.scanner.model.Point2D
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.OpenCVLoader
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.math.hypot

@RunWith(RobolectricTestRunner::class)
class ScanPipelineTest {

    @Test
    fun suggestCaptureCornersRefinesTowardTheDrawnDocument() {
        assertTrue(OpenCVLoader.initLocal())
        val w = 800
        val h = 600
        // A 460x360 page turned 6 degrees.
        val truth = listOf(Point2D(0.2376f, 0.1616f), Point2D(0.8094f, 0.2417f), Point2D(0.7624f, 0.8384f), Point2D(0.1906f, 0.7583f))
        val image = Mat(h, w, CvType.CV_8UC3, Scalar(60.0, 70.0, 80.0))
        // Normalized corners are scaled by width and height into the pixel polygon that fillPoly
        // fills.
        val quad = MatOfPoint(*truth.map { Point(it.x * w.toDouble(), it.y * h.toDouble()) }.toTypedArray())
        Imgproc.fillPoly(image, listOf(quad), Scalar(235.0, 235.0, 235.0))
        val file = File.createTempFile("doc", ".jpg")
        ImageUtils.saveMatAsJpeg(image, file)

        // Rough corners about 27 px off, as a preview overlay would hand them on.
        val offsets = listOf(0.025f to 0.03f, -0.02f to 0.035f, -0.03f to -0.02f, 0.025f to -0.03f)
        val rough = truth.zip(offsets) { p, (dx, dy) -> Point2D(p.x + dx, p.y + dy) }
        // Rotation 0 and confidence 0.8. The corners are in the same TL, TR, BR, BL order as
        // truth.
        val capture = CapturedScan(file.path, 0, DocumentCorners(rough[0], rough[1], rough[2], rough[3], 0.8f))

        val refined = ScanPipeline(ApplicationProvider.getApplicationContext()).suggestCaptureCorners(capture)!!
        fun err(a: Point2D, b: Point2D) = hypot((a.x - b.x) * w, (a.y - b.y) * h)
        truth.indices.forEach { i ->
            val before = err(rough[i], truth[i])
            val after = err(refined.points[i], truth[i])
            // Each corner must more than halve its pixel error and end within 6 px.
            assertTrue("corner $i: $before px -> $after px", after < before / 2 && after < 6f)
        }
    }

    /** A light page at x 160..480, y 100..380 on a darker 640x480 frame. */
    private fun page(): Mat {
        assertTrue(OpenCVLoader.initLocal())
        val image = Mat(480, 640, CvType.CV_8UC3, Scalar(60.0, 60.0, 60.0))
        Imgproc.rectangle(image, Point(160.0, 100.0), Point(480.0, 380.0), Scalar(235.0, 235.0, 235.0), -1)
        return image
    }

    private fun assertPage(corners: DocumentCorners?) {
        // 160/640 = 0.25 and 480/640 = 0.75; 100/480 ≈ 0.208 and 380/480 ≈ 0.792, which round to
        // 0.21 and 0.79 well inside the 0.02 tolerance.
        val expected = listOf(Point2D(0.25f, 0.21f), Point2D(0.75f, 0.21f), Point2D(0.75f, 0.79f), Point2D(0.25f, 0.79f))
        corners!!.points.zip(expected).forEach { (p, q) -> assertTrue("$p", hypot(p.x - q.x, p.y - q.y) < 0.02f) }
    }

    @Test
    fun previewFindsThePageInsideTheGuide() {
        val pipeline = ScanPipeline(ApplicationProvider.getApplicationContext())
        val result = pipeline.detectPreview(page(), DocumentGuideFrameSpec.defaultAnalysisCorners())
        assertPage(result.corners)
    }

    /** Out of focus, so neither edges nor stroke outlines show: the brightness strategy finds it. */
    @Test
    fun fallbackFindsABlurredLightPage() {
        val image = page()
        // A zero size lets OpenCV derive the kernel size from sigma 12.
        Imgproc.GaussianBlur(image, image, Size(0.0, 0.0), 12.0)
        FallbackDocumentDetector.reset()
        assertPage(FallbackDocumentDetector.detect(image))
    }
}
