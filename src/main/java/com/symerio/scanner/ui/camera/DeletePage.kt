package com.symerio.scanner.ui.camera

import androidx.compose.runtime.MutableState

internal class DeletePage(
    private val pages: List<com.symerio.scanner.model.SessionPage>,
    private val onDeletePage: (String) -> Unit,
    private val previewIndex: MutableState<Int?>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // An out-of-range index does nothing: nothing is deleted and the preview stays put.
        val page = pages.getOrNull(index) ?: return
        onDeletePage(page.id)
        // Keep the preview on a valid page of the shrunk list, or close it when none remain.
        val remaining = pages.size - 1
        val next = when {
            remaining <= 0 -> null
            // For example, deleting index 2 of 3 pages leaves 2, so the preview moves to index 1.
            index >= remaining -> remaining - 1
            else -> index
        }
        setPreviewIndex(previewIndex, next)
    }
}
