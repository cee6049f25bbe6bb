/*
 * Bundles detected corners with upright and buffer sizes, crop edges that default to zero,
 * rotation in degrees and a CameraCoordinateMapper transform snapshot.
 */
package com.symerio.scanner.model

import com.symerio.scanner.vision.CameraCoordinateMapper

data class OverlayMapping(
    val corners: DocumentCorners,
    val uprightWidth: Int,
    val uprightHeight: Int,
    val bufferWidth: Int,
    val bufferHeight: Int,
    val cropLeft: Int = 0,
    val cropTop: Int = 0,
    val cropRight: Int = 0,
    val cropBottom: Int = 0,
    val rotationDegrees: Int,
    val analysisTransform: CameraCoordinateMapper.TransformSnapshot,
)
