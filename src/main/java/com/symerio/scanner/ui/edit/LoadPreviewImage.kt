package com.symerio.scanner.ui.edit

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.symerio.scanner.model.CapturedScan
import com.symerio.scanner.vision.ImageUtils

/**
 * Yields null whenever loadPreviewBitmap does; the rotation is read from the state's current
 * value.
 */
internal fun loadPreviewImage(
    capture: CapturedScan,
    editRotationDegrees: MutableIntState,
): ImageBitmap? = ImageUtils.loadPreviewBitmap(capture.imagePath, editRotationDegrees.intValue)?.asImageBitmap()
