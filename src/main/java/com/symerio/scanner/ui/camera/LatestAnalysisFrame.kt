/*
 * Pairs an OpenCV frame with its sizes, rotation and a coordinate transform snapshot, so that the
 * frame and its transform travel together.
 */
package com.symerio.scanner.ui.camera

import com.symerio.scanner.vision.CameraCoordinateMapper
import org.opencv.core.Mat

data class LatestAnalysisFrame(
    val mat: Mat,
    val width: Int,
    val height: Int,
    // 缓冲帧尺寸
    val bufferWidth: Int,
    val bufferHeight: Int,
    val rotationDegrees: Int,
    // 与该帧匹配的坐标变换快照
    val analysisTransform: CameraCoordinateMapper.TransformSnapshot,
    val capturedAtMs: Long,
)
