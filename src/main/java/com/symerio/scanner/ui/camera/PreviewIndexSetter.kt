/*
 * Stores each given index in the shared nullable preview index state.
 */
package com.symerio.scanner.ui.camera

import androidx.compose.runtime.MutableState

internal class PreviewIndexSetter(
    private val previewIndex: MutableState<Int?>,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        previewIndex.value = i
    }
}
