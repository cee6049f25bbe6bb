/*
 * Bundles a latched document detection with its overlay mapping, source frame size, confidence and
 * latch time in milliseconds.
 */
package com.symerio.scanner.ui.camera

import com.symerio.scanner.model.DocumentCorners
import com.symerio.scanner.model.OverlayMapping

data class HeldDetection(
    val corners: DocumentCorners,
    val overlayMapping: OverlayMapping,
    // 聚焦质心；可为 null
    val focusCentroid: Pair<Float, Float>?,
    // 检测源帧尺寸
    val frameWidth: Int,
    val frameHeight: Int,
    val confidence: Float,
    // 检测锁存时刻（毫秒）
    val capturedAtMs: Long,
)
