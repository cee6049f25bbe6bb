/*
 * Adapts a key function taking index and scan into an index-only lookup over items.
 */
package com.symerio.scanner.ui.result

import com.symerio.scanner.model.ProcessedScan

private class ItemKeyLambda(
    private val key: (Int, ProcessedScan) -> Any?,
    private val items: List<ProcessedScan>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(index, items[index])
}
