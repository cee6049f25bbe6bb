/*
 * Forwards each camera analysis image to the view model's onFrame handler, so it can be used as a
 * plain function.
 */
package com.symerio.scanner.ui.camera

import androidx.camera.core.ImageProxy

internal class FrameAnalyzer(
    private val viewModel: CameraViewModel,
) : (ImageProxy) -> Unit {
    override fun invoke(image: ImageProxy) {
        viewModel.onFrame(image)
    }
}
