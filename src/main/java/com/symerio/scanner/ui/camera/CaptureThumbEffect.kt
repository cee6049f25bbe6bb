/*
 * Frees the held bitmap, unless null, once its DisposableEffect is disposed by Compose.
 */
package com.symerio.scanner.ui.camera

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

internal class CaptureThumbEffect(
    private val bitmap: Bitmap?,
) : DisposableEffectResult {
    override fun dispose() {
        bitmap?.recycle()
    }
}
