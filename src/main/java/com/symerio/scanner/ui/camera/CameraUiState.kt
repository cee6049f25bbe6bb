/*
 * Holds one immutable snapshot of the camera screen: detected corners and frame size, stability
 * count and flag, capture and hint state, overlay mapping, and preview engine status.
 */
package com.symerio.scanner.ui.camera

import com.symerio.scanner.model.DocumentCorners
import com.symerio.scanner.model.OverlayMapping
import com.symerio.scanner.vision.PreviewDetectionState

/**
 * Each field has a default, so CameraUiState() means no corners, a zero frame size, not stable or
 * capturing, and Searching detection.
 */
data class CameraUiState(
    val detectedCorners: DocumentCorners? = null,
    val frameWidth: Int = 0,
    val frameHeight: Int = 0,
    val stableFrameCount: Int = 0,
    val isStable: Boolean = false,
    val isCapturing: Boolean = false,
    val qualityHint: String? = null,
    val focusCentroid: Pair<Float, Float>? = null,
    val overlayMapping: OverlayMapping? = null,
    val recentlyHadOverlay: Boolean = false,
    val isGuideOverlay: Boolean = false,
    val previewDetectionState: PreviewDetectionState = PreviewDetectionState.Searching,
    val useTxxPreviewEngine: Boolean = false,
    val txxEngineReady: Boolean = false,
    val txxEngineStatus: String? = null,
)
