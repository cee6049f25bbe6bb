/*
 * Shuts the camera controller down when the Compose effect that returned this result is disposed.
 */
package com.symerio.scanner.ui.camera

import androidx.compose.runtime.DisposableEffectResult
import com.symerio.scanner.camera.CameraController

internal class CameraControllerDisposable(
    private val cameraController: CameraController,
) : DisposableEffectResult {
    override fun dispose() {
        cameraController.shutdown()
    }
}
