package com.symerio.scanner.ui.edit

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.symerio.scanner.model.CapturedScan
import com.symerio.scanner.vision.ImageUtils

/**
 * Yields null whenever loadPreviewBitmap does.
 */
internal fun loadPreviewImage(
    capture: CapturedScan,
    editRotationDegrees: Int,
): ImageBitmap? = ImageUtils.loadPreviewBitmap(capture.imagePath, editRotationDegrees)?.asImageBitmap()
