/*
 * Turns a manual shutter tap into a coroutine on the given scope that runs capturePhoto with its
 * final flag set to true. atCaptureLimit and the other arguments keep the values they had when the
 * instance was built.
 */
package com.symerio.scanner.ui.camera

import android.content.Context
import androidx.compose.runtime.State
import com.symerio.scanner.camera.CameraController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ManualCaptureLaunch(
    private val scope: CoroutineScope,
    private val atCaptureLimit: Boolean,
    private val context: Context,
    private val viewModel: CameraViewModel,
    private val uiState: State<CameraUiState>,
    private val cameraController: CameraController,
) : () -> Unit {
    override fun invoke() {
        scope.launch { capturePhoto(atCaptureLimit, context, viewModel, uiState, cameraController, true) }
    }
}
