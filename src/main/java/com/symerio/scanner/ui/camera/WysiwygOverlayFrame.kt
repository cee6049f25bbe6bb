/*
 * Bundles an OpenCV frame with its pixel size and capture time.
 */
package com.symerio.scanner.ui.camera

import org.opencv.core.Mat

data class WysiwygOverlayFrame(
    val mat: Mat,
    val width: Int,
    val height: Int,
    val capturedAtMs: Long
)
