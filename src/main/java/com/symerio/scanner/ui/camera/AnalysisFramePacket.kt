/*
 * Bundles one ImageAnalysis frame as an OpenCV Mat with its rotation, buffer size, crop rectangle,
 * coordinate transform snapshot and an optional NV21 copy of the same frame. equals and hashCode
 * are written out so that the NV21 bytes count by content rather than by array reference.
 */
package com.symerio.scanner.ui.camera

import com.symerio.scanner.vision.CameraCoordinateMapper
import org.opencv.core.Mat

/**
 * ImageAnalysis 帧封包。
 */
data class AnalysisFramePacket(
    val mat: Mat,
    val rotationDegrees: Int,
    val bufferWidth: Int,
    val bufferHeight: Int,
    val cropLeft: Int,
    val cropTop: Int,
    val cropRight: Int,
    val cropBottom: Int,
    val analysisTransform: CameraCoordinateMapper.TransformSnapshot,
    /** 可选：与 [mat] 同源的 NV21 帧。 */
    val nv21: ByteArray? = null,
) {
    // Mat 按引用比较，NV21 按内容比较
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AnalysisFramePacket) return false
        // Two packets are equal only if they hold the very same Mat object. contentEquals treats
        // two null NV21 arrays as equal and a null against a non-null array as unequal.
        return mat === other.mat &&
            rotationDegrees == other.rotationDegrees &&
            bufferWidth == other.bufferWidth &&
            bufferHeight == other.bufferHeight &&
            cropLeft == other.cropLeft &&
            cropTop == other.cropTop &&
            cropRight == other.cropRight &&
            cropBottom == other.cropBottom &&
            analysisTransform == other.analysisTransform &&
            nv21.contentEquals(other.nv21)
    }

    override fun hashCode(): Int {
        // Mixes the same fields that equals compares, in the same order, so packets that are equal
        // also hash alike.
        var result = mat.hashCode()
        result = 31 * result + rotationDegrees
        result = 31 * result + bufferWidth
        result = 31 * result + bufferHeight
        result = 31 * result + cropLeft
        result = 31 * result + cropTop
        result = 31 * result + cropRight
        result = 31 * result + cropBottom
        result = 31 * result + analysisTransform.hashCode()
        // A null NV21 array adds 0, which matches how equals treats two nulls as equal.
        result = 31 * result + (nv21?.contentHashCode() ?: 0)
        return result
    }
}
