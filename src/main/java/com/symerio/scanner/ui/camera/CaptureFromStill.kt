/*
 * Chooses how one capture is produced and hands the work to the view model. The first choice is a
 * high-resolution still, mapped with corners found on the analysis frame. Without a usable still,
 * it uses the overlay frame, then the latest analysis frame. The guideOnly flag changes only the
 * frameSource label that is passed along, and a null result means no capture was made.
 */
package com.symerio.scanner.ui.camera

import com.symerio.scanner.model.CapturedScan
import com.symerio.scanner.model.DocumentCorners
import org.opencv.core.Mat

internal class CaptureFromStill(
    private val still: Mat?,
    private val analysisCorners: DocumentCorners?,
    private val frameWidth: Int,
    private val frameHeight: Int,
    private val viewModel: CameraViewModel,
    private val cacheDir: java.io.File,
    private val guideOnly: Boolean,
    private val manual: Boolean,
) {
    suspend operator fun invoke(): CapturedScan? {
        val hiResStill = still
        if (hiResStill != null && !hiResStill.empty() && analysisCorners != null) {
            // A frame size of 0 or less falls back to the still's own size, so a 0×0 frame with a
            // 4000×3000 still passes 4000 and 3000.
            val analysisW = if (frameWidth > 0) frameWidth else hiResStill.cols()
            val analysisH = if (frameHeight > 0) frameHeight else hiResStill.rows()
            return viewModel.captureFromStill(
                stillMat = hiResStill,
                analysisCorners = analysisCorners,
                analysisWidth = analysisW,
                analysisHeight = analysisH,
                cacheDir = cacheDir,
                frameSource = if (guideOnly) "still_guide" else "still_plus_analysis",
            )
        }
        // Without a usable still, fall back to the overlay frame, then to the latest analysis frame.
        return when {
            analysisCorners != null && frameWidth > 0 && frameHeight > 0 ->
                viewModel.captureFromOverlayFrame(
                    cacheDir = cacheDir,
                    overlayCorners = analysisCorners,
                    frameSource = if (guideOnly) "guide_overlay" else "wysiwyg_overlay",
                )
                    ?: viewModel.captureFromLatestFrame(cacheDir = cacheDir, corners = analysisCorners)
            // Without a known frame size, only a manual capture goes ahead, using the latest
            // frame; other captures return null.
            analysisCorners != null && manual ->
                viewModel.captureFromLatestFrame(cacheDir = cacheDir, corners = analysisCorners)
            else -> null
        }
    }
}
