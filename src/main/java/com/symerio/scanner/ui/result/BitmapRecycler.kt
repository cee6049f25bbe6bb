package com.symerio.scanner.ui.result

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

// Recycles the decoded thumbnail bitmap when the effect leaves composition
class BitmapRecycler(private val bitmap: Bitmap?) : DisposableEffectResult {
    /**
     * A null bitmap is skipped; once recycled, the bitmap must not be drawn again.
     */
    override fun dispose() {
        bitmap?.recycle()
    }
}
