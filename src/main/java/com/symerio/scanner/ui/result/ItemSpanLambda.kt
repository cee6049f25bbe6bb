/*
 * Adapts a span function taking scope, index and scan to the grid's scope-and-index span signature
 * by reading items[index]; an out-of-range index throws.
 */
package com.symerio.scanner.ui.result

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.symerio.scanner.model.ProcessedScan

private class ItemSpanLambda(
    private val span: (LazyGridItemSpanScope, Int, ProcessedScan) -> GridItemSpan,
    private val items: List<ProcessedScan>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
