/*
 * Closes the page preview when invoked by setting the shared preview index state to null.
 */
package com.symerio.scanner.ui.camera

import androidx.compose.runtime.MutableState

internal class ClearPreviewIndex(
    private val previewIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() { setPreviewIndex(previewIndex, null) }
}
