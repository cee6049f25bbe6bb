/*
 * Waits for taps in pointer input and sends each tap position to TapFocusHandler, which focuses
 * the camera at those pixels.
 */
package com.symerio.scanner.ui.camera

import androidx.camera.view.PreviewView
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.symerio.scanner.camera.CameraController

internal suspend fun PointerInputScope.detectTapFocus(
    cameraController: CameraController,
    previewView: PreviewView,
) {
    detectTapGestures(onTap = TapFocusHandler(cameraController, previewView))
}
