/*
 * Bundles detected corners with an OpenCV Mat holding the segmentation edge band.
 */
package com.symerio.scanner.vision

import com.symerio.scanner.model.DocumentCorners
import org.opencv.core.Mat

data class SegmentationDetectResult(
    val corners: DocumentCorners,
    /** 分割掩膜边界带 */
    val edgeBandMask: Mat,
)
