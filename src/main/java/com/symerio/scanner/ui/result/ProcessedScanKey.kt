/*
 * Keys each scan by correctedImagePath, ignoring index, so a key follows its item when the list
 * reorders.
 */
package com.symerio.scanner.ui.result

import com.symerio.scanner.model.ProcessedScan

private object ProcessedScanKey : (Int, ProcessedScan) -> Any? {

    override fun invoke(
        index: Int,
        item: ProcessedScan,
    ): Any? = item.correctedImagePath
}
