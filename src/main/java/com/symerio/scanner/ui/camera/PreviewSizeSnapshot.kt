/*
 * Builds a change key for the preview from the view width and height plus a hash of the output
 * transform matrix, or null when no transform exists. Any size or matrix value change yields a
 * different triple.
 */
package com.symerio.scanner.ui.camera

import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

internal class PreviewSizeSnapshot(
    private val previewView: PreviewView,
    private val viewSize: MutableState<IntSize>,
) : () -> Triple<Int, Int, Int?> {
    override fun invoke(): Triple<Int, Int, Int?> {
        val s = viewSize.value
        val matrix = previewView.outputTransform?.matrix
        // Hash of the preview transform so that matrix changes are noticed.
        val hash = matrix?.let {
            // An android Matrix exposes its nine values as a 3x3 array.
            val values = FloatArray(9)
            it.getValues(values)
            values.contentHashCode()
        }
        return Triple(s.width, s.height, hash)
    }
}
