/*
 * Draws one grid cell: a ProcessedThumbCard for items[i] with a page label, whose click passes
 * previewIndex and i to setPreviewIndex.
 */
package com.symerio.scanner.ui.result

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.symerio.scanner.R
import com.symerio.scanner.model.ProcessedScan
import com.symerio.scanner.ui.camera.setPreviewIndex

private class ProcessedItemContent(
    private val items: List<ProcessedScan>,
    private val previewIndex: MutableState<Int?>,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val scan = items[i]
        // The format argument is i + 1, so index 0 is labelled as page 1.
        val pageDesc =
            stringResource(R.string.processed_list_page, i + 1)
        // Keyed on i, so the same click lambda survives recomposition until the cell's index
        // changes.
        val onThumb = remember(i) { { setPreviewIndex(previewIndex, i) } }
        ProcessedThumbCard(
            scan = scan,
            pageLabel = pageDesc,
            onClick = onThumb,
        )
    }
}
