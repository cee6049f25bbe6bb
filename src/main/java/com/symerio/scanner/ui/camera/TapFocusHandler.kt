/*
 * Handles a tap by logging its position and asking the camera controller to focus at those view
 * pixel coordinates, tagged with source compose_tap.
 */
package com.symerio.scanner.ui.camera

import androidx.camera.view.PreviewView
import androidx.compose.ui.geometry.Offset
import com.symerio.scanner.camera.CameraController
import com.symerio.scanner.vision.ScanSessionLog

internal class TapFocusHandler(
    private val cameraController: CameraController,
    private val previewView: PreviewView,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        ScanSessionLog.focus("compose_tap", offset.x, offset.y)
        // The offset is passed on untransformed, in the tapped composable's pixels.
        cameraController.focusAtViewPixels(
            previewView,
            offset.x,
            offset.y,
            source = "compose_tap",
        )
    }
}
