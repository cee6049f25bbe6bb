/*
 * Returns null as the content type for every index; reading items first makes an out-of-range
 * index throw.
 */
package com.symerio.scanner.ui.result

import com.symerio.scanner.model.ProcessedScan

private class ItemContentTypeLambda(
    private val items: List<ProcessedScan>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_VARIABLE")
        val ignored = items[index]
        return null
    }
}
