package com.symerio.scanner.vision

import com.symerio.scanner.model.Point2D
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TxxPreviewDetectorTest {
    // TL, TR, BR, BL on a 640x480 sensor buffer.
    private val quad = intArrayOf(64, 48, 576, 48, 576, 432, 64, 432)

    private fun assertPoint(x: Float, y: Float, p: Point2D) {
        assertEquals(x, p.x, 1e-4f)
        assertEquals(y, p.y, 1e-4f)
    }

    @Test
    fun bufferCornersMapToUprightNormalized() {
        val r0 = TxxPreviewDetector.bufferCornersToDocumentCorners(quad, 0, 640, 480)!!
        assertPoint(0.1f, 0.1f, r0.topLeft)
        assertPoint(0.9f, 0.9f, r0.bottomRight)
        // 90: (x, y) -> (480 - y, x) in a 480x640 frame.
        val r90 = TxxPreviewDetector.bufferCornersToDocumentCorners(quad, 90, 640, 480)!!
        assertPoint(0.9f, 0.1f, r90.topLeft)
        assertPoint(0.1f, 0.9f, r90.bottomRight)
        // 270: (x, y) -> (y, 640 - x).
        val r270 = TxxPreviewDetector.bufferCornersToDocumentCorners(quad, 270, 640, 480)!!
        assertPoint(0.1f, 0.9f, r270.topLeft)
        assertPoint(0.9f, 0.1f, r270.bottomRight)
    }

    @Test
    fun implausibleQuadsAreRejected() {
        assertNull(TxxPreviewDetector.bufferCornersToDocumentCorners(IntArray(8), 0, 640, 480))
        // A sliver 20 px high spans under 12% of the frame.
        assertNull(TxxPreviewDetector.bufferCornersToDocumentCorners(intArrayOf(64, 200, 576, 200, 576, 220, 64, 220), 90, 640, 480))
        // The whole frame is not a document.
        assertNull(TxxPreviewDetector.bufferCornersToDocumentCorners(intArrayOf(0, 0, 640, 0, 640, 480, 0, 480), 0, 640, 480))
    }
}
