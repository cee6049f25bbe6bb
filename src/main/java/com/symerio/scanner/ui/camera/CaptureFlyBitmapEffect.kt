/*
 * Recycles the held bitmap, if any, when the returning DisposableEffect leaves composition or
 * restarts.
 */
package com.symerio.scanner.ui.camera

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

internal class CaptureFlyBitmapEffect(
    private val bitmap: Bitmap?,
) : DisposableEffectResult {
    override fun dispose() {
        bitmap?.recycle()
    }
}
