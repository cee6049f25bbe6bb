/*
 * Pushes viewport geometry to the view model for each snapshot: view size, the transform mapped
 * through CameraCoordinateMapper, and the fixed preview size. The snapshot hash is unused; the
 * matrix is reread from the view.
 */
package com.symerio.scanner.ui.camera

import android.util.Size
import androidx.camera.view.PreviewView
import com.symerio.scanner.vision.CameraCoordinateMapper
import kotlinx.coroutines.flow.FlowCollector

internal class PreviewViewportCollector(
    private val previewView: PreviewView,
    private val viewModel: CameraViewModel,
    private val previewSize: Size,
) : FlowCollector<Triple<Int, Int, Int?>> {
    override suspend fun emit(value: Triple<Int, Int, Int?>) {
        val (w, h) = value
        // Zero-size views are skipped.
        if (w > 0 && h > 0) {
            // Without an output transform nothing is sent; a later snapshot retries.
            val matrix = previewView.outputTransform?.matrix ?: return
            viewModel.setViewport(
                w, h,
                CameraCoordinateMapper.capturePreviewTransform(matrix, w, h),
                previewWidth = previewSize.width,
                previewHeight = previewSize.height,
            )
        }
    }
}
